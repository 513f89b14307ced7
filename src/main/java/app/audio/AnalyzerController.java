/*
 * Runs one worker thread that takes filled AudioChunks from a ChunkPool, holds each one until its
 * scheduled time, feeds it to a SpectrumAnalyzer and recycles it. The worker sleeps on the pool's
 * monitor while the pool is empty and on a private lock while a chunk is early, and stop wakes
 * both through wakeWaiters. The analyzer is built from the first chunk's format and rebuilt when
 * the format changes. A long run of late chunks clears the pool and reports onStalled on the
 * constructing thread.
 */
package app.audio;

import android.os.Handler;
import android.os.SystemClock;

import app.res.ChunkPool;

import com.seltenex.spectrolizer.SpectrumAnalyzer;

public class AnalyzerController {

    public interface Listener {
        void onStalled();
    }

    // Configuration
    private int resultsPerSecond;
    private float bandsPerSemitone;
    private int internalBufferSize;
    /**
     * Milliseconds added to the timestamp of chunks with positive flags (leadTime) or negative
     * flags (lagTime); volatile so the worker uses a new value from its next chunk on.
     */
    private volatile int leadTime = 0;
    private volatile int lagTime = 0;

    // Runtime state
    // Analyzer and active format are written only from the worker thread.
    private volatile SpectrumAnalyzer analyzer = null;
    private AudioFormatInfo format = null;

    private final Handler handler;
    /**
     * Exposed through getChunkPool for a producer to fill; its monitor is also what the idle
     * worker waits on.
     */
    private final ChunkPool chunkPool = new ChunkPool(60);
    private final Object lock = new Object();

    private Thread worker = null;
    private volatile boolean stopping = false;

    private Listener listener;

    private final Runnable workerTask = new Runnable() {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Counts consecutive chunks handled more than 250 ms after their scheduled time; any
            // chunk that is on time or early resets it.
            int lagCount = 0;

            while (!stopping) {
                AudioChunk chunk = (AudioChunk) chunkPool.poll();
                if (chunk == null) {
                    try {
                        synchronized (chunkPool) {
                            // The 100 ms timeout makes the loop recheck stopping at least that
                            // often even when no notify arrives.
                            chunkPool.wait(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }

                long timestamp = chunk.timestamp;
                long chunkTime;
                // Example: timestamp 1000 with flags 1 and leadTime 50 gives chunkTime 1050; if
                // elapsedRealtime is 1020 the worker waits 30 ms before analyzing.
                if (chunk.flags > 0) {
                    chunkTime = timestamp + leadTime;
                } else if (chunk.flags >= 0) {
                    chunkTime = timestamp;
                } else {
                    chunkTime = timestamp + lagTime;
                }

                long delayTime = chunkTime - SystemClock.elapsedRealtime();
                if (delayTime > 0) {
                    lagCount = 0;
                    try {
                        // Filled chunk is held while waiting.
                        synchronized (lock) {
                            // Waiting on lock rather than sleeping lets wakeWaiters end the delay
                            // early on stop; the held chunk is still analyzed before the loop
                            // exits.
                            lock.wait(delayTime, 0);
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                } else if (delayTime < -250) {
                    lagCount++;
                    // Check if reader is stalled, and raise the stalled listener.
                    if (lagCount > 300) {
                        // After more than 300 late chunks in a row the queued backlog is
                        // discarded, and the notification is posted so onStalled runs on the
                        // handler thread, not the worker.
                        chunkPool.clear();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyListener();
                            }
                        });
                    }
                } else {
                    lagCount = 0;
                }
                // Configure the analyzer.
                boolean needsReconfigure = (format != chunk.format);
                // A reference match skips the field comparison, and a different object that
                // isSameFormat reports equal only replaces format and keeps the analyzer. On the
                // first chunk format is null, isSameFormat returns false, and the analyzer is
                // built.
                if (needsReconfigure) {
                    needsReconfigure = !chunk.format.isSameFormat(format);
                    format = chunk.format;
                }
                // The null check also covers the first chunk after every restart, because the
                // field is cleared when the loop ends.
                if (needsReconfigure || analyzer == null) {
                    // Recreate the analyzer with the new format
                    analyzer = new SpectrumAnalyzer(format, resultsPerSecond, bandsPerSemitone, internalBufferSize, resultsPerSecond);
                }
                // Not holding lock. Chunk belongs exclusively to this thread.
                analyzer.analyze(chunk.buffer);
                chunkPool.recycle(chunk);
            }
            if (analyzer != null) {
                // Clearing it makes getAnalyzer return null once the worker has exited and makes
                // the next worker build a fresh analyzer from the current settings.
                analyzer = null;
            }
        }
    };

    /**
     * The Handler binds to the constructing thread's Looper, where onStalled is delivered. A
     * resolution of 0 becomes half a band per semitone. The analyzer keeps one second of results.
     */
    public AnalyzerController(int resultsPerSecond, int bandsPerSemitone, int internalBufferSize) {
        this.resultsPerSecond = resultsPerSecond;
        this.bandsPerSemitone = bandsPerSemitone == 0 ? 0.5f : bandsPerSemitone;
        this.internalBufferSize = internalBufferSize;
        this.handler = new Handler();
    }

    /**
     * If a worker is running it is stopped and restarted so its new analyzer uses these values;
     * otherwise they take effect at the next start.
     */
    public void configure(int resultsPerSecond, int bandsPerSemitone, int internalBufferSize) {

        boolean isRunning = (worker != null) && !stopping;
        if  (isRunning)
            stop();

        // Update configuration; a running worker is restarted to use it.
        this.resultsPerSecond = resultsPerSecond;
        this.bandsPerSemitone = bandsPerSemitone == 0 ? 0.5f : bandsPerSemitone;
        this.internalBufferSize = internalBufferSize;

        if (isRunning)
            start();
    }


    /**
     * Notifies both monitors the worker may be waiting on, so it sees stopping without running out
     * a timeout that, for an early chunk, can last the chunk's whole remaining delay.
     */
    private void wakeWaiters() {
        try{
            synchronized (lock) {
            lock.notifyAll();
        }}
        catch(Exception e){e.printStackTrace();}
        try{
            synchronized (chunkPool) {
                chunkPool.notifyAll();
        }
        }
        catch(Exception e){e.printStackTrace();}
    }

    public void start() {

        if (worker != null)
            return;

        stopping = false;
        worker = new Thread(workerTask, "AnalyzerWorker");
        worker.setPriority(Thread.NORM_PRIORITY + 5);
        worker.start();
    }

    /**
     * Joins for up to 100 ms, then interrupts if still alive and waits for it to exit. worker is
     * cleared either way so start() can create a new thread.
     */
    public void stop() {
        Thread t = worker;
        if (t == null)
            return;
        stopping = true;
        wakeWaiters();
        // Give a brief window for analyzer to finish the in-flight sample.
        if (t.isAlive()) {
            try {
                t.join(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        worker = null;

        if (t.isAlive()) {
            // This second join has no limit, so stop returns only after the worker has ended,
            // unless the caller is itself interrupted.
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    protected void notifyListener() {
        Listener l = listener;
        if (l != null) {
            l.onStalled();
        }
    }

    // Public accessors

    public SpectrumAnalyzer getAnalyzer() {
        // Read from other threads through the volatile field; null before the first chunk is
        // processed and after the worker exits.
        return analyzer;
    }

    public ChunkPool getChunkPool() {
        return chunkPool;
    }

    public int getBandCount() {
        return resultsPerSecond;
    }

    public float getSmoothing() {
        return bandsPerSemitone;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLeadTime(int leadTime) {
        this.leadTime = leadTime;
    }

    public void setLagTime(int lagTime) {
        this.lagTime = lagTime;
    }
}
