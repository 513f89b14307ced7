/*
 * Draws a plot and a mirror with the OpenGL ES 1.0 fixed-function pipeline, under a camera set by
 * pan, depth, yaw, pitch, roll and zoom. Setters store values, record which are non-zero in a bit
 * mask, and mark the projection or model-view matrix for recalculation. draw applies those marks
 * before rendering, or rebuilds everything after a size change. setIdleTimeout can start a
 * Transition that eases each value back to its default, one step per draw, and a new interaction
 * cancels it.
 */
package app.settings2;

import android.opengl.GLES10;
import android.opengl.Matrix;

import app.render.ScreenPicker;

public class TransformRenderer extends AbstractRenderer {
    private final GlPlotRenderer plot;
    private final MirrorRenderer10 mirror;
    private final Object lock;
    private int width, height;
    // bit 0: projection needs update, bit 1: model-view needs update
    private int dirtyFlags = 0xffffffff;
    /**
     * True once applyViewport has run for the current size; onSizeChanged clears it to force a
     * full rebuild on the next draw.
     */
    private boolean dirty = false;
    private final float[] viewMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    /**
     * updateModelView pushes the model this far along -z, so at default values it sits 2 units in
     * front of the camera.
     */
    private float cameraZ = 2.0f;
    /**
     * Bit mask of which transform values are non-zero, bits 0 to 6 in setter order; a non-zero
     * mask lets setIdleTimeout start a transition.
     */
    private int flags = 0;
    /**
     * Time of the last interaction; 0 means idle.
     */
    private long frameTime = 0L;
    private float offsetX = 0f;
    private float offsetY = 0f;
    private float offsetZ = 0f;
    private float angleY = 0f;
    private float angleX = 0f;
    private float angleZ = 0f;
    private float scale = 1f;
    /**
     * Running ease-back animation, or null.
     */
    private Transition transition = null;
    private boolean flipHorizontal = false, flipVertical = false;
    private final ScreenPicker picker = new ScreenPicker();

    public TransformRenderer(GlPlotRenderer plot, MirrorRenderer10 mirror, Object lock) {
        this.plot = plot;
        this.mirror = mirror;
        this.lock = lock;
    }

    /**
     * Sets the GL viewport, gives plot and picker the size, and recomputes both matrices from
     * scratch, so every pending dirty bit is cleared. It needs a current GL context, which is why
     * onSizeChanged defers it to draw.
     */
    private void applyViewport() {
        GLES10.glViewport(0, 0, width, height);
        plot.setViewportSize(width, height);
        picker.setViewport(0, 0, width, height);
        // Eye at the origin looking down -z with y up.
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 0f, 0f, 0f, -1f, 0f, 1f, 0.0f);
        updateProjection();
        updateModelView();
        dirtyFlags = 0;
        dirty = true;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        dirty = false;
    }

    /**
     * Sets or clears one bit of flags; index 6, for example, is the mask 64.
     */
    private void updateFlag(int index, boolean state) {
        if (state) {
            flags |= (1 << index);
        } else {
            flags &= ~(1 << index);
        }
    }

    @Override
    public void setPanX(float value) {
        if (offsetX != value) {
            offsetX = value;
            updateFlag(0, value != 0f);
            // Pan, depth and the three angles change only the model-view matrix, so bit value 2 is
            // marked.
            markDirty(2);
        }
    }

    @Override
    public void setPanY(float value) {
        if (offsetY != value) {
            offsetY = value;
            updateFlag(1, value != 0f);
            markDirty(2);
        }
    }

    /**
     * Stores into offsetZ, which updateModelView adds to cameraZ as depth along z.
     */
    @Override
    public void setRotation(float value) {
        if (offsetZ != value) {
            offsetZ = value;
            updateFlag(2, value != 0f);
            markDirty(2);
        }
    }

    @Override
    public void setYaw(float value) {
        if (angleY != value) {
            angleY = value;
            updateFlag(3, value != 0f);
            markDirty(2);
        }
    }

    @Override
    public void setPitch(float value) {
        if (angleX != value) {
            angleX = value;
            updateFlag(4, value != 0f);
            markDirty(2);
        }
    }

    @Override
    public void setRoll(float value) {
        if (angleZ != value) {
            angleZ = value;
            updateFlag(5, value != 0f);
            markDirty(2);
        }
    }

    @Override
    public void setZoom(float value) {
        if (scale != value) {
            scale = value;
            updateFlag(6, value != 0f);
            // Zoom divides the frustum extents, so the projection bit, value 1, is marked instead.
            markDirty(1);
        }
    }

    @Override
    public void setLastInteraction(long frameTime) {
        this.frameTime = frameTime;
        if (frameTime != 0L) {
            transition = null;
        }
    }

    @Override
    public void focusAt(float dx, float dy) {
        if (projectionMatrix != null && mvpMatrix != null) {
            if (picker.pick(projectionMatrix, mvpMatrix, dx, dy)) {
                plot.selectAt(picker.hitPoint);
            } else {
                plot.setSelectedIndex(-1);
            }
        } else {
            plot.setSelectedIndex(-1);
        }
    }

    public void markDirty(int flag) {
        dirtyFlags |= flag;
    }

    @Override
    public void setIdleTimeout(int frameCount) {
        setLastInteraction(0L);
        if (frameCount > 0 && flags != 0) {
            transition = new Transition(frameCount);
        } else {
            transition = null;
            setPanX(0f);
            setPanY(0f);
            setRotation(0f);
            setYaw(0f);
            setPitch(0f);
            setRoll(0f);
            setZoom(1f);
        }
    }

    @Override
    public long getLastUpdateTime() {
        return frameTime;
    }

    @Override
    public int getActiveCount() {
        return flags;
    }

    @Override
    public float getZoom() {
        return scale;
    }

    @Override
    public float getPanX() {
        return offsetX;
    }

    @Override
    public float getPanY() {
        return offsetY;
    }

    @Override
    public float getRotation() {
        return offsetZ;
    }

    @Override
    public float getPitch() {
        return angleX;
    }

    @Override
    public float getYaw() {
        return angleY;
    }

    @Override
    public float getRoll() {
        return angleZ;
    }

    /**
     * Rotates by the Euler angles, then translates by the negated pans and by -(offsetZ +
     * cameraZ), so at default values the model sits at z = -2. draw loads the product with
     * viewMatrix as the GL model-view, and focusAt passes it to the picker.
     */
    protected void updateModelView() {

        MatrixMath.setRotateEuler(modelMatrix, 0, angleX, angleY, angleZ);
        Matrix.translateM(modelMatrix, 0, -offsetX, -offsetY, -(offsetZ + cameraZ));
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
    }

    @Override
    public int getFocusState() {
        if (plot == null) {
            return -1;
        }
        return plot.getSelectedIndex();
    }

    /**
     * Half-extents are 1 on the shorter side and the aspect ratio on the longer, divided by zoom:
     * a 1080×1920 view at zoom 2 gives w=0.5 and h≈0.889. flipVertical swaps left and right, and
     * flipHorizontal swaps top and bottom. The result is loaded into the GL projection stack, so a
     * current context is needed.
     */
    protected void updateProjection() {
        float w = 1f;
        float h = 1f;
        if (width < height) {
            h = (float) height / (float) width;
        } else if (width > height) {
            w = (float) width / (float) height;
        }
        w /= scale;
        h /= scale;
        float right = w, left = -w;
        float top = h, bottom = -h;
        if (flipVertical) {
            left = w;
            right = -w;
        }
        if (flipHorizontal) {
            top = -h;
            bottom = h;
        }
        MatrixMath.frustumM(projectionMatrix, 0, 2f, left, right, bottom, top, 0.01f, 1000f);
        GLES10.glMatrixMode(GLES10.GL_PROJECTION);
        GLES10.glLoadMatrixf(projectionMatrix, 0);
    }

    /**
     * Recomputes only the matrices whose bit is set; with no bits it returns without any GL calls.
     */
    protected void applyDirty() {
        if (dirtyFlags == 0) {
            return;
        }
        if ((dirtyFlags & 1) != 0) updateProjection();
        if ((dirtyFlags & 2) != 0) updateModelView();
        dirtyFlags = 0;
    }

    @Override
    public void setFlipVertical(boolean flip) {
        if (flipHorizontal != flip) {
            flipHorizontal = flip;
            markDirty(1);
        }
    }

    @Override
    public void setFlipHorizontal(boolean flip) {
        if (flipVertical != flip) {
            flipVertical = flip;
            markDirty(1);
        }
    }

    @Override
    public void dispose() {

    }

    @Override
    public void draw() {
        if (!dirty) {
            applyViewport();
        } else {
            applyDirty();
        }
        mirror.setFlipped2(false);
        plot.update();
        GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
        GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
        GLES10.glLoadMatrixf(mvpMatrix, 0);
        mirror.draw(0);
        plot.render();
        if (transition != null) {
            transition.step();
        }
    }

    /**
     * Per-frame decrements computed once from the values at the start, so each value moves
     * linearly toward its default: offsetX 0.6 over 3 frames steps by 0.2, giving 0.4, 0.2 and
     * about 0. Zoom moves toward 1 because its step is taken from scale − 1.
     */
    public class Transition {
        public final float offsetXStep,
                offsetYStep,
                offsetZStep,
                angleYStep,
                angleXStep,
                angleZStep,
                scaleStep;
        public int remainingFrames;

        public Transition(int frameCount) {
            remainingFrames = frameCount;
            offsetXStep = offsetX / (float) frameCount;
            offsetYStep = offsetY / (float) frameCount;
            offsetZStep = offsetZ / (float) frameCount;
            angleYStep = angleY / (float) frameCount;
            angleXStep = angleX / (float) frameCount;
            angleZStep = angleZ / (float) frameCount;
            scaleStep = (scale - 1f) / (float) frameCount;
        }

        /**
         * Returns true while frames remain. Each step goes through the public setters, so flags
         * and dirty bits stay in step with the values.
         */
        public boolean step() {
            // Once the frames run out, setIdleTimeout(0) snaps values exactly to defaults, clearing
            // float rounding left by the steps, and drops the transition.
            if (remainingFrames <= 0) {
                setIdleTimeout(0);
                return false;
            }
            setPanX(offsetX - offsetXStep);
            setPanY(offsetY - offsetYStep);
            setRotation(offsetZ - offsetZStep);
            setYaw(angleY - angleYStep);
            setPitch(angleX - angleXStep);
            setRoll(angleZ - angleZStep);
            setZoom(scale - scaleStep);
            remainingFrames--;
            return true;
        }
    }
}
