package app.res;

import android.os.SystemClock;

/**
 * Counts frames and gives the frame rate once a second.
 */
public class FrameCounter {
    private long startTime = -1;
    private int frames;

    /**
     * Counts one frame. Returns the frames per second of the last second once a second has
     * passed since the previous measurement, otherwise -1.
     */
    public int nextFrameTime() {
        long now = SystemClock.uptimeMillis();
        // The first call only starts the clock. It counts no frame, since no interval ends there.
        if (startTime < 0) {
            startTime = now;
            frames = 0;
            return -1;
        }
        frames++;
        long elapsed = now - startTime;
        if (elapsed < 1000) {
            return -1;
        }
        // For example, 59 frames over 1003 ms gives 59000 / 1003 = 58; the result is truncated.
        int fps = (int) (frames * 1000L / elapsed);
        startTime = now;
        frames = 0;
        return fps;
    }
}
