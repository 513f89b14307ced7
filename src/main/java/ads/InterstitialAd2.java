/*
 * Keeps a small cache of native ad entries filled from a NativeAdPool and hands them out through
 * reference-counted Entry handles. Pool callbacks move ready entries into the pending queue.
 * obtain prefers a fresh pending entry, moving it into the cached queue and evicting older ones,
 * and otherwise reuses a cached entry. Entry.release recycles an entry only when its count reaches
 * zero and it is no longer cached. preload asks the pool for more only when nothing is pending and
 * no pool load younger than 30 seconds is running.
 */
package ads;

import java.util.ArrayDeque;
import java.util.Deque;

public class InterstitialAd2 {
    private final NativeAdPool loader;
    /**
     * Both load and failure callbacks drain whatever the pool reports as ready.
     */
    private final NativeAdPool.PoolListener loaderListener = new NativeAdPool.PoolListener() {

        @Override
        public void onAdClicked3(NativeAdPool pool, NativeAdPool.AdHandle handle) {
            PlaybackManager.notifyStart(this, pool, handle);
        }

        @Override
        public void onAdLoaded(NativeAdPool pool, NativeAdPool.AdEntry entry) {
            collectLoaded();
        }

        @Override
        public void onAdFailed(NativeAdPool pool, NativeAdPool.AdEntry entry) {
            collectLoaded();
        }

        @Override
        public void onAdImpression3(NativeAdPool pool, NativeAdPool.AdHandle handle) {
            PlaybackManager.notifyEnd(this, pool, handle);
        }
    };
    private final NativeAdPool.AdConfig config;
    /**
     * Freshly loaded entries not yet handed out, oldest first.
     */
    private final Deque pending = new ArrayDeque();
    /**
     * Entries already handed out and kept for reuse; membership here decides whether a released
     * entry goes back to the pool.
     */
    private final Deque cached = new ArrayDeque();
    private boolean destroyed = false;

    public InterstitialAd2(NativeAdPool.AdConfig config) {
        this.config = config;
        loader = new NativeAdPool(config, 0);
        loader.setListener(loaderListener);
    }

    /**
     * Moves every ready entry out of the pool; entries already expired on arrival are destroyed
     * rather than queued.
     */
    private void collectLoaded() {
        while (loader.hasReady()) {
            NativeAdPool.AdEntry entry = loader.takeReady();
            if (entry.isExpired()) {
                entry.destroyAds();
            } else
                pending.addLast(entry);
        }
    }

    /**
     * Returns the first unexpired cached entry, removing it from the queue. Expired entries ahead
     * of it are dropped, and destroyed only when no handle still holds them.
     */
    private NativeAdPool.AdEntry pollCached() {
        NativeAdPool.AdEntry next;
        while (!cached.isEmpty()) {
            next = (NativeAdPool.AdEntry) cached.removeFirst();
            if (!next.isExpired())
                return next;
            if (next.getRefCount() == 0)
                next.destroyAds();
        }
        return null;
    }

    /**
     * Works like pollCached, but pending entries have no handles yet, so expired ones are
     * destroyed at once.
     */
    private NativeAdPool.AdEntry pollPending() {
        NativeAdPool.AdEntry next;
        while (!pending.isEmpty()) {
            next = (NativeAdPool.AdEntry) pending.removeFirst();
            if (!next.isExpired())
                return next;
            next.destroyAds();
        }
        return null;
    }

    /**
     * Non-aggressive mode removes the entry with the longest time since impression. Aggressive
     * mode also removes the entry with the longest time since load when that is a different entry,
     * so up to two leave the cache. A removed entry that still has handles stays alive and is
     * recycled by its last Entry.release.
     */
    private void evictOne(boolean aggressive) {
        if (aggressive) {
            // Starting at -1 lets an entry whose times are 0 still be selected.
            long longestSeen = -1;
            long longestLoaded = -1;
            NativeAdPool.AdEntry oldest = null;
            NativeAdPool.AdEntry lastLoaded = null;
            long time;
            for (Object ctx : cached) {
                NativeAdPool.AdEntry entry = (NativeAdPool.AdEntry) ctx;
                time = entry.getTimeSinceImpression();
                if (time > longestSeen) {
                    oldest = entry;
                    longestSeen = time;
                }

                time = entry.getTimeSinceLoad();
                if (time > longestLoaded) {
                    lastLoaded = entry;
                    longestLoaded = time;
                }
            }

            if (oldest != null) {
                cached.remove(oldest);
                if (oldest.getRefCount() == 0)
                    loader.recycle(oldest);
            }

            if (lastLoaded != null) {
                if (lastLoaded != oldest) {
                    cached.remove(lastLoaded);
                    if (lastLoaded.getRefCount() == 0)
                        loader.recycle(lastLoaded);
                }
            }

        } else {
            long longestSeen = -1;
            NativeAdPool.AdEntry oldest = null;
            long time;
            for (Object ctx : cached) {
                NativeAdPool.AdEntry entry = (NativeAdPool.AdEntry) ctx;
                time = entry.getTimeSinceImpression();
                if (time > longestSeen) {
                    oldest = entry;
                    longestSeen = time;
                }
            }

            // Remove the oldest shown from cache
            if (oldest != null) {
                cached.remove(oldest);
                if (oldest.getRefCount() == 0)
                    loader.recycle(oldest);
            }
        }
    }

    /**
     * Destroys every queued entry whether or not handles still hold it, then marks this instance
     * destroyed so finalize does not repeat the work.
     */
    public void release() {
        if (!pending.isEmpty()) {
            for (Object ctx : pending) {
                NativeAdPool.AdEntry next = (NativeAdPool.AdEntry) ctx;
                next.destroyAds();
            }
            pending.clear();
        }

        if (!cached.isEmpty()) {
            for (Object ctx : cached) {
                NativeAdPool.AdEntry next = (NativeAdPool.AdEntry) ctx;
                next.destroyAds();
            }
            cached.clear();
        }
        destroyed = true;
    }

    /**
     * Removes the entry from the cache first so the handle's release can recycle it once its count
     * reaches zero.
     */
    public void discard(Entry handle) {
        NativeAdPool.AdEntry item = handle.item;
        cached.remove(item);
        handle.release();
    }

    @Override
    protected void finalize() throws Throwable {
        if (!destroyed)
            release();
        super.finalize();
    }

    /**
     * Returns null when disabled or when neither queue holds a usable entry. A pending entry is
     * preferred, and one entry is evicted first when more than one is cached, aggressively once
     * more than five are; with 6 cached, up to two go before the new one is added. Otherwise a
     * cached entry is re-queued at the tail only if the cache is now empty or it was seen under
     * 60000 ms ago. A dropped entry is still returned and goes back to the pool on release.
     */
    public Entry obtain(boolean preload) {
        Entry result = null;

        if (!isAvailable())
            return result;

        NativeAdPool.AdEntry item = pollPending();
        if (item != null) {
            int count = cached.size();
            if (count > 1)
                evictOne(count > 5);

            cached.addLast(item);
        } else {
            item = pollCached();
            if (item != null) {
                if (cached.isEmpty() || (item.getTimeSinceImpression() < 60000))
                    cached.addLast(item);
            }
        }

        // Do we need to load more?
        if (item == null || (preload && cached.size() <= 1))
            preload();

        // The Entry constructor adds a reference, so each returned handle must be released,
        // directly or through recycle or discard.
        if (item != null)
            result = new Entry(item);

        return result;
    }

    public boolean hasPending() {
        return !pending.isEmpty();
    }

    public boolean isAvailable() {
        return config.isEnabled();
    }

    /**
     * Returns true while a pool load younger than 30000 ms is running; an older one is retired and
     * a new fill starts. Returns false when disabled or when pending entries are waiting.
     */
    public boolean preload() {
        if (!isAvailable() || hasPending())
            return false;
        if (loader.hasCurrent()) {
            if (System.currentTimeMillis() - loader.getCurrent().createdAt >= 30000)
                loader.retireCurrent();
            else
                return true;
        }

        return loader.fillReady();
    }

    public void recycle(Entry handle) {
        handle.release();
    }

    /**
     * Holds one reference to an entry; release clears item, so repeated calls and the later
     * finalize do nothing.
     */
    public class Entry {
        private NativeAdPool.AdEntry item;

        private Entry(NativeAdPool.AdEntry item) {
            this.item = item;
            item.addRef();
        }

        public void release() {
            if (item == null)
                return;

            // At zero references, cached entries stay for reuse and all others go back to the
            // pool.
            if (item.releaseRef() == 0) {
                if (!cached.contains(item))
                    loader.recycle(item);
            }
            item = null;
        }

        public NativeAdPool.AdHandle getAd() {
            if (item == null)
                return null;

            // An expired entry yields null even though the handle still holds its reference.
            if (item.isExpired())
                return null;

            return item.getLoadedAd();
        }

        @Override
        protected void finalize() throws Throwable {
            release();
            super.finalize();
        }
    }
}
