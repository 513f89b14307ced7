/*
 * Drives a GLSurfaceView with OpenGL ES 2.0 through three scene renderers, drawing each frame with
 * the one chosen by the render mode. All GL callbacks lock the shared settings object and do
 * nothing unless settings.renderer is this instance, as set by bind. Each frame updates frame-rate
 * reporting, selects the active renderer when the mode changed, draws it and then serves a queued
 * pixel read if one exists. Width and height are zero until onSurfaceChanged, and pixel reads are
 * refused until then.
 */
package app.settings2;

import android.opengl.GLES20;

import app.render.ShaderPrograms;
import app.res.FrameCounter;
import com.seltenex.spectrolizer.AppManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Gles20Renderer extends RenderContext {

    private final RenderSettings settings;
    private final AnalyzerOptions options;
    private final BackgroundImage background;
    private final MaskedMirror masked;
    private final AbstractRenderer abstractRenderer;
    private final RendererBase sceneRenderer;
    private final FrameCounter frameCounter;
    private final FrameListener frameListener;
    /**
     * Written by createPixelReader under the settings lock and cleared after the next successful
     * draw; a newer request overwrites an unserved one.
     */
    private PixelReader pendingReader;
    private int width, height;
    private boolean ready, configured;
    /**
     * 1 selects the abstract renderer, 2 the scene renderer, anything else the masked renderer;
     * the initial 1 makes the abstract renderer draw first.
     */
    private int renderMode;
    private Renderer activeRenderer;

    public Gles20Renderer(
            SpectrumRenderer2 options,
            MirrorRenderer20 mirror,
            FrameListener listener,
            RenderSettings settings
    ) {
        renderMode = 1;
        frameCounter = new FrameCounter();
        pendingReader = null;
        ready = false;
        configured = false;

        this.settings = settings;
        this.options = options;

        background = mirror;
        masked = new FramebufferRenderer(options, mirror, settings);
        abstractRenderer = new SceneRenderer(options, mirror, settings);
        sceneRenderer = new VisualScene(options, mirror, settings);

        frameListener = listener;
    }

    /**
     * Maps renderMode to a renderer and hands it the stored size, so a renderer becoming active
     * has current dimensions before it draws.
     */
    private void selectRenderer() {
        int mode = renderMode;
        if (mode != 1) {
            if (mode != 2) {
                activeRenderer = masked;
            } else {
                activeRenderer = sceneRenderer;
            }
        } else {
            activeRenderer = abstractRenderer;
        }
        activeRenderer.onSizeChanged(width, height);
        configured = true;
    }

    @Override
    public void setReady() {
        ready = true;
    }

    @Override
    public BackgroundImage getBackgroundImage() {
        return background;
    }

    @Override
    public MaskedMirror getMaskedMirror() {
        return masked;
    }

    @Override
    public PixelReader createPixelReader(PixelReader.Callback callback) {
        PixelReader pixelReader;
        // Requests arriving before the first onSurfaceChanged get null because the size is still
        // zero.
        if (width <= 0 || height <= 0) {
            return null;
        }
        pixelReader = new PixelReader(0, 0, width, height, callback);
        synchronized (settings) {
            pendingReader = pixelReader;
        }
        return pixelReader;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public AbstractRenderer getAbstractRenderer() {
        return abstractRenderer;
    }

    @Override
    public RendererBase getSceneRenderer() {
        return sceneRenderer;
    }

    @Override
    public void setRenderMode(int mode) {
        if (renderMode != mode) {
            configured = false;
            renderMode = mode;
        }
    }

    @Override
    public Object getSettings() {
        return settings;
    }

    @Override
    public void bind() {
        synchronized (settings) {
            settings.renderer = this;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (settings) {
            if (settings.renderer != this) {
                return;
            }
            // Negative means the counter has no rate yet, so the listener and refresh rate are
            // left alone.
            int fps = frameCounter.nextFrameTime();
            if (fps >= 0) {
                FrameListener listener = frameListener;
                if (listener != null) {
                    listener.onFrame(fps);
                }
                // Only rates of 30 or above feed the refresh rate, as the mean with the stored
                // value: stored 40 and measured 60 give 50.
                if (fps >= 30) {
                    options.setRefreshRate((options.getRefreshRate() + fps) / 2);
                }
            }
            if (!configured) {
                selectRenderer();
            }
            try {
                activeRenderer.draw();
            } catch (Exception e) {
                e.printStackTrace();
                AppManager.INSTANCE.getAnalytics().logEvent("Visualizer_Exception", null);
                options.markDirty(-1);
                activeRenderer.draw();
                return;
            }
            // Done after drawing so the read sees this frame; nulling the field serves each
            // request once.
            PixelReader pending = pendingReader;
            if (pending != null) {
                pending.readPixels();
                pendingReader = null;
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        synchronized (settings) {
            if (settings.renderer != this) {
                return;
            }
            // Kept for selectRenderer and createPixelReader; every renderer gets the size, not
            // only the active one, so switching modes later needs no resize.
            width = w;
            height = h;
            masked.onSizeChanged(w, h);
            abstractRenderer.onSizeChanged(w, h);
            sceneRenderer.onSizeChanged(w, h);
            background.setTargetSize(w, h);
            options.onSurfaceChanged(w, h);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        synchronized (settings) {
            if (settings.renderer != this) {
                return;
            }
            // A new GL context needs programs reset and fixed state set again before the members
            // and options are notified in this order.
            ShaderPrograms.resetPrograms();
            GLES20.glEnable(GLES20.GL_TEXTURE_2D); // Enable 2D texturing
            GLES20.glEnable(GLES20.GL_BLEND); // Enable blending
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0); // Select texture unit 0
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA); // Alpha blending
            masked.render();
            abstractRenderer.dispose();
            sceneRenderer.drawScene();
            background.release();
            options.onSurfaceCreated();
        }
    }
}
