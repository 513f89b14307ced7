package app.settings2;

/**
 * Receives each new frame-rate measurement of the GL surface renderer, on the GL thread.
 */
public interface FrameListener {

    /**
     * Runs on the GL thread, so any view work must be posted to the UI thread.
     */
    void onFrame(int fps);
}
