package app.settings2;

/**
 * A view-mode renderer that the GL surface renderer (Gles10Renderer, Gles20Renderer) draws every
 * frame on the GL thread.
 */
public interface Renderer {

    /**
     * Called once per frame on the GL thread. It must not block, and it must not touch views.
     */
    void draw();

    /**
     * Called on the GL thread with the new surface size in pixels.
     */
    void onSizeChanged(int width, int height);
}
