/*
 * Base for the GL renderers, combining GLSurfaceView's renderer and EGL config chooser roles with
 * the accessors a view uses to reach renderer parts, queue pixel reads and switch modes.
 * RenderSettings is the object subclasses lock on, and its renderer field decides which context
 * may draw.
 */
package app.settings2;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract class RenderContext implements GLSurfaceView.Renderer, GLSurfaceView.EGLConfigChooser {

    public abstract BackgroundImage getBackgroundImage();

    public abstract MaskedMirror getMaskedMirror();

    public abstract PixelReader createPixelReader(PixelReader.Callback callback);

    public abstract boolean isReady();

    public abstract void setReady();

    public abstract AbstractRenderer getAbstractRenderer();

    public abstract RendererBase getSceneRenderer();

    public abstract void setRenderMode(int i);

    public abstract Object getSettings();

    public abstract void bind();

    /**
     * Shared between contexts; bind writes the renderer field and the GL callbacks compare against
     * it, both while locking this instance.
     */
    public static class RenderSettings {
        protected GLSurfaceView.Renderer renderer;
    }

    private int[] sceneConfigA() {
        return new int[]{12352, 1, 12324, 8, 12323, 8, 12322, 8, 12321, 0, 12325, 0, 12326, 0, 12344};
    }

    private int[] sceneConfigB() {
        return new int[]{12352, 1, 12324, 8, 12323, 8, 12322, 8, 12321, 0, 12325, 0, 12326, 0, 12344};
    }

    /**
     * Asks EGL for one matching config with the first attribute list and, only if that call fails,
     * with the second; if both fail it throws with the EGL error text, and a successful call with
     * zero matches returns null.
     */
    @Override
    public EGLConfig chooseConfig(EGL10 egl10, EGLDisplay display) {
        int[] count = new int[1];
        EGLConfig[] configs = new EGLConfig[1];

        // Try the primary attribute list first
        if (!egl10.eglChooseConfig(display, this.sceneConfigA(), configs, 1, count)) {
            // Fall back to the second attribute list
            if (!egl10.eglChooseConfig(display, this.sceneConfigB(), configs, 1, count)) {
                throw new IllegalArgumentException("eglChooseConfig failed "
                        + GLUtils.getEGLErrorString(EGL14.eglGetError()));
            } else if (count[0] > 0) {
                return configs[0];
            } else {
                return null;
            }
        } else if (count[0] > 0) {
            return configs[0];
        } else {
            return null;
        }
    }
}
