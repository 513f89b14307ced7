/*
 * Renders a 3D scene with OpenGL ES 2.0, either to the whole surface or, when split mode is above
 * zero, twice into side-by-side halves with the eye offset left and right. Setters store camera
 * and model values and set dirty bits (1 projection, 2 view, 4 model), and draw rebuilds only the
 * flagged matrices, or everything when a size or split change invalidated the viewport. A
 * TransitionEffect, started by setIdleTimeout, walks pan, yaw, pitch and zoom back toward rest by
 * one step per drawn frame.
 */
package app.settings2;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.render.KnobPanel20;
import app.render.ShaderPrograms;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MainScreenController;

public class VisualScene extends RendererBase {

    // Constructor-initialized references
    private final Object lock;
    private final SpectrumRenderer2 host;
    private final MirrorRenderer20 callbacks;
    private final KnobPanel20 engine;

    // View configuration
    private int width, height;
    /**
     * Starts with every bit set, but the first draw goes through rebuildViewport, which clears it
     * anyway.
     */
    private int dirtyFlags = 0xFFFFFFFF;
    private SplitView split = null;
    /**
     * Set by flip and size changes so draw calls engine.configure once before the next touchAt.
     */
    private boolean cameraDirty = true;
    /**
     * False after a size or split-mode change; draw then rebuilds split, viewport and all three
     * matrices instead of applying dirty bits.
     */
    private boolean viewportReady = false;

    // Transform matrices
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    // Transform parameters
    private float cameraDistance = 2.0f;
    private float modelRotation = 0.0f;
    private int shiftX = 0, shiftY = 0;
    private float modelScale = 1.0f;
    /**
     * Half the eye separation in split mode: updateCamera puts the eye at x = -0.031 for side 1
     * and +0.031 for side 2.
     */
    private float panSpeed = 31.0f / 1000.0f;

    // Effect and state tracking
    private int effectMask = 0;
    private long frameTime = 0;
    private float panX = 0.0f, panY = 0.0f, panZ = 0.0f;
    private float tilt = 0.0f, zoom = 1.0f;
    private TransitionEffect effect = null;
    private boolean flipped;
    private int splitMode;

    public VisualScene(SpectrumRenderer2 host, MirrorRenderer20 callbacks, Object lockObj) {
        this.lock = lockObj;
        this.host = host;
        this.callbacks = callbacks;
        this.engine = new KnobPanel20(lockObj);
    }

    /**
     * split must exist before updateProjection and updateView run, since both forward to it; in
     * split mode the host gets half the width and each half sets its own viewport while drawing,
     * so glViewport is called here only for the single view.
     */
    private void rebuildViewport() {
        if (splitMode > 0) {
            split = new SplitView(width, height);
            host.setViewportSize(width / 2, height);
        } else {
            GLES20.glViewport(0, 0, width, height);
            host.setViewportSize(width, height);
            split = null;
        }
        updateProjection();
        updateView();
        updateModel();
        dirtyFlags = 0;
        viewportReady = true;
    }

    private void setFlag(int bit, boolean set) {
        if (set) {
            effectMask |= (1 << bit);
        } else {
            effectMask &= ~(1 << bit);
        }
    }

    @Override
    public void setFlipped(boolean val) {
        if (flipped != val) {
            flipped = val;
            cameraDirty = true;
        }
    }

    @Override
    public void setShiftY(int val) {
        if (shiftY != val) {
            shiftY = val;
            markDirty(1);
        }
    }

    @Override
    public int getSplitMode() {
        return splitMode;
    }

    @Override
    public void drawScene() {
        engine.release();
    }

    /**
     * Uses the current screen's orientation matrix when there is one, returning orientation times
     * model in the modelViewMatrix scratch array; otherwise returns modelMatrix itself, so the
     * returned array is shared and overwritten by later calls.
     */
    protected float[] buildModelMatrix() {
        MainScreenController ctrl = AppManager.getCurrentScreen();
        if (ctrl != null) {
            float[] extTransform = ctrl.getScreenSession().getOrientationMatrix();
            if (extTransform != null) {
                Matrix.multiplyMM(modelViewMatrix, 0, extTransform, 0, modelMatrix, 0);
                return modelViewMatrix;
            }
        }
        return modelMatrix;
    }

    /**
     * Bits are OR-ed in and cleared only by applyDirty or rebuildViewport, so several changes
     * between frames cost one rebuild.
     */
    public void markDirty(int flags) {
        dirtyFlags |= flags;
    }

    /**
     * Also refreshes both split eye cameras, which reuse panX and panY.
     */
    protected void updateView() {
        // Setup camera looking down -Z axis
        Matrix.setLookAtM(viewMatrix, 0,
                0.0f, 0.0f, 0.0f,   // Eye position
                0.0f, 0.0f, -1.0f,  // Look-at target
                0.0f, 1.0f, 0.0f);  // Up vector

        // Apply panning
        Matrix.translateM(viewMatrix, 0, -panX, -panY, 0.0f);

        if (split != null) {
            split.updateLeft();
        }
    }

    protected void updateProjection() {
        float ratioX, ratioY;

        // Example: 1080x1920 gives ratioX 1 and ratioY about 1.78; zoom 2 halves them to 0.5 and
        // 0.89, narrowing the visible range.
        if (width < height) {
            ratioX = 1.0f;
            ratioY = (float) height / width;
        } else if (width > height) {
            ratioX = (float) width / height;
            ratioY = 1.0f;
        } else {
            ratioX = 1.0f;
            ratioY = 1.0f;
        }

        float adjustedX = ratioX / zoom;
        float adjustedY = ratioY / zoom;
        final float nearClip = 0.01f;
        final float farClip = 10000.0f;
        final float fov = splitMode > 0 ? 1.5f : 2.0f;

        MatrixMath.frustumM(projectionMatrix, 0, fov, -adjustedX,
                adjustedX, -adjustedY, adjustedY, nearClip, farClip);

        // The single-view projection goes out through setModelMatrix; split halves publish their
        // own in ViewportHalf.draw.
        ShaderPrograms.setModelMatrix(projectionMatrix);

        // Split frustums depend on shift and zoom, so projection-dirty changes (bit 1) also
        // recompute both halves' bounds here.
        if (split != null) {
            split.updateRight();
        }
    }

    protected void updateModel() {
        // Rotation, then scale, then translation: the translation lands in the rotated and scaled
        // frame, so modelScale 0.5 moves the model 1.0 instead of 2.0 along the rotated axis.
        MatrixMath.setRotateEuler(modelMatrix, 0, modelRotation, 0.0f, 0.0f);
        Matrix.scaleM(modelMatrix, 0, modelScale, modelScale, modelScale);
        Matrix.translateM(modelMatrix, 0, 0.0f, 0.0f, -cameraDistance);
    }

    /**
     * Only bits 1, 2 and 4 trigger work; any other set bits are dropped when the flags are
     * cleared.
     */
    protected void applyDirty() {
        if (dirtyFlags == 0) {
            return;
        }

        if ((dirtyFlags & 1) != 0) {
            updateProjection();
        }

        if ((dirtyFlags & 2) != 0) {
            updateView();
        }

        if ((dirtyFlags & 4) != 0) {
            updateModel();
        }

        dirtyFlags = 0;
    }

    @Override
    public long getLastUpdateTime() {
        return frameTime;
    }

    @Override
    public int getActiveCount() {
        return effectMask;
    }

    @Override
    public void setRotation(float scale) {
    }

    @Override
    public float getPitch() {
        return tilt;
    }

    /**
     * Drops the split layout, which holds pixel bounds for the old size, and defers rebuilding to
     * the next draw.
     */
    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        this.width = newWidth;
        this.height = newHeight;

        if (split != null) {
            split = null;
        }

        viewportReady = false;
        engine.setViewport(newWidth, newHeight);
        cameraDirty = true;
    }

    @Override
    public void focusAt(float offsetX, float offsetY) {

    }

    /**
     * setLastInteraction(0) does not cancel a running effect; only non-zero values do. With a duration
     * and some transform away from rest, values ease back over `time` frames. Otherwise they snap
     * to rest at once.
     */
    @Override
    public void setIdleTimeout(int time) {
        setLastInteraction(0L);

        // Example: time 30 with panX 0.6 starts an effect removing 0.02 per frame; the snap branch
        // goes through the setters so effect bits and dirty bits stay in step.
        if (time > 0 && effectMask != 0) {
            effect = new TransitionEffect(time);
        } else {
            effect = null;
            setPanX(0.0f);
            setPanY(0.0f);
            setRotation(0.0f);
            setYaw(0.0f);
            setPitch(0.0f);
            setRoll(0.0f);
            setZoom(1.0f);
        }
    }

    @Override
    public float getRotation() {
        return 0.0f;
    }

    @Override
    public int getFocusState() {
        return -1;
    }

    @Override
    public float getZoom() {
        return this.zoom;
    }

    @Override
    public float getPanY() {
        return this.panY;
    }

    @Override
    public float getYaw() {
        return this.panZ;
    }

    @Override
    public void setRoll(float depth) {

    }

    @Override
    public void setPanX(float val) {
        if (this.panX != val) {
            this.panX = val;
            setFlag(0, val != 0.0f);
            markDirty(2);
        }
    }

    @Override
    public void setYaw(float val) {
        if (this.panZ != val) {
            this.panZ = val;
            setFlag(3, val != 0.0f);
            markDirty(2);
        }
    }

    @Override
    public void draw() {
        if (!this.viewportReady) {
            rebuildViewport();
        } else {
            applyDirty();
        }

        // This local may be the orientation-adjusted scratch array rather than the field of the
        // same name.
        float[] modelMatrix = buildModelMatrix();

        if (this.cameraDirty) {
            engine.configure(flipped);
            this.cameraDirty = false;
        }

        this.engine.touchAt(projectionMatrix, modelMatrix);
        // Tells callbacks whether split mode is active, and host.update runs once per frame, both
        // before either path renders.
        this.callbacks.setFlipped3(this.split != null);
        this.host.update();

        if (this.split == null) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // View times model goes to setViewMatrix; the projection was already published by
            // updateProjection.
            Matrix.multiplyMM(this.mvpMatrix, 0, this.viewMatrix, 0, modelMatrix, 0);
            ShaderPrograms.setViewMatrix(this.mvpMatrix);
            this.callbacks.draw(0);
            this.host.render();
            this.engine.redraw();
        } else {
            this.split.drawLeft(modelMatrix);
        }

        // Stepping after drawing means each step's changes appear, through the dirty bits, on the
        // next frame.
        if (this.effect != null) {
            this.effect.step();
        }
    }

    @Override
    public void setPanY(float val) {
        if (this.panY != val) {
            this.panY = val;
            setFlag(1, val != 0.0f);
            markDirty(2);
        }
    }

    @Override
    public float getPanX() {
        return this.panX;
    }

    @Override
    public float getRoll() {
        return 0.0f;
    }

    @Override
    public void setLastInteraction(long val) {
        this.frameTime = val;
        // Any nonzero time stops an ease-back in progress.
        if (val != 0) {
            this.effect = null;
        }
    }

    @Override
    public void setZoom(float val) {
        if (this.zoom != val) {
            this.zoom = val;
            setFlag(6, val != 0.0f);
            markDirty(1);
        }
    }

    @Override
    public void setPitch(float val) {
        if (this.tilt != val) {
            this.tilt = val;
            setFlag(4, val != 0.0f);
            markDirty(2);
        }
    }

    @Override
    public void setShiftX(int shiftX) {
        if (this.shiftX != shiftX) {
            this.shiftX = shiftX;
            markDirty(1);
        }
    }

    @Override
    public void setModelScale(float val) {
        if (this.modelScale != val) {
            this.modelScale = val;
            markDirty(4);
        }
    }

    @Override
    public void setModelRotation(float rot) {
        if (this.modelRotation != rot) {
            this.modelRotation = rot;
            markDirty(4);
        }
    }

    /**
     * Only invalidates the viewport; the next draw rebuilds the split layout and the projection
     * with the new mode's frustum value (1.5 split, 2.0 single).
     */
    @Override
    public void setSplitMode(int mode) {
        if (this.splitMode != mode) {
            this.splitMode = mode;
            this.viewportReady = false;
        }
    }

    // Inner class for dual viewport rendering
    protected class SplitView {
        private final ViewportHalf left;
        private final ViewportHalf right;

        /**
         * Splits at totalWidth/2 with both halves spanning the full height; mode 1 puts side 1 on
         * the left and side 2 on the right, other modes swap them, which swaps the eye offsets.
         */
        public SplitView(int totalWidth, int totalHeight) {
            int halfWidth = totalWidth / 2;

            // Determine left/right pairing based on split mode
            if (splitMode == 1) {
                left = new ViewportHalf(0, totalHeight, halfWidth, 0, 1);
                right = new ViewportHalf(halfWidth, totalHeight, totalWidth, 0, 2);
            } else {
                left = new ViewportHalf(0, totalHeight, halfWidth, 0, 2);
                right = new ViewportHalf(halfWidth, totalHeight, totalWidth, 0, 1);
            }
        }

        /**
         * Clears once before both halves, since glClear ignores the viewport and clearing per half
         * would wipe the other half.
         */
        public void drawLeft(float[] modelView) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            left.draw(modelView);
            right.draw(modelView);
        }

        /**
         * updateLeft refreshes the eye cameras and updateRight the bounds and projections;
         * updateView and updateProjection call them respectively.
         */
        public void updateLeft() {
            left.updateCamera();
            right.updateCamera();
        }

        public void updateRight() {
            left.updateBounds();
            right.updateBounds();
        }
    }

    // Viewport half for split rendering
    protected class ViewportHalf {
        /**
         * Fixed pixel rectangle of this half; top is the surface height and bottom is 0.
         */
        private final int side, left, top, right, bottom, width, height;
        private final float[] projectionMatrix = new float[16];
        private final float[] viewMatrix = new float[16];
        private final float[] mvpMatrix = new float[16];
        private int viewX, viewTop, viewRight, viewBottom, viewWidth, viewHeight;

        public ViewportHalf(int left, int top, int right, int bottom, int side) {
            this.side = side;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.width = right - left;
            this.height = top - bottom;
        }

        /**
         * Each half sets its own viewport, projection and view-model product before drawing
         * because both halves share GL and shader state.
         */
        public void draw(float[] modelMatrix) {
            GLES20.glViewport(viewX, viewBottom, viewWidth, viewHeight);
            ShaderPrograms.setModelMatrix(projectionMatrix);
            Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            ShaderPrograms.setViewMatrix(mvpMatrix);
            callbacks.draw(side);
            host.render();
            engine.redraw();
        }

        public void updateCamera() {
            float eyeX = side == 2 ? panSpeed : -panSpeed;
            Matrix.setLookAtM(viewMatrix, 0,
                    eyeX, 0.0f, 0.0f,
                    0.0f, 0.0f, -1.0f,
                    0.0f, 1.0f, 0.0f);
            Matrix.translateM(viewMatrix, 0, -panX, -panY, 0.0f);
        }

        /**
         * Shifts are first clamped to a quarter of this half's size, e.g. width 500 allows shiftX
         * from -125 to 125.
         */
        public void updateBounds() {
            viewX = left;
            viewTop = top;
            viewRight = right;
            viewBottom = bottom;
            int adjustedShiftX = shiftX;
            int adjustedShiftY = shiftY;

            if (Math.abs(adjustedShiftX) > width / 4) {
                adjustedShiftX = adjustedShiftX < 0 ? -width / 4 : width / 4;
            }

            if (Math.abs(adjustedShiftY) > height / 4) {
                adjustedShiftY = adjustedShiftY < 0 ? -height / 4 : height / 4;
            }

            float bottomAdjust = (height / 2.0f) - adjustedShiftY;
            float topAdjust = (height / 2.0f) + adjustedShiftY;
            float leftBound, rightBound, normalizer;

            // Extents are scaled so one horizontal side becomes 1: side 1 divides by rightBound,
            // side 2 by leftBound. Example: width 1000 and shiftX 100 on side 1 give 400 and 600,
            // normalized to about 0.67 and 1.0.
            if (side == 1) {
                leftBound = (width / 2.0f) - adjustedShiftX;
                rightBound = (width / 2.0f) + adjustedShiftX;
                normalizer = 1.0f / rightBound;
            } else {
                leftBound = (width / 2.0f) + adjustedShiftX;
                rightBound = (width / 2.0f) - adjustedShiftX;
                normalizer = 1.0f / leftBound;
            }

            leftBound *= normalizer;
            rightBound *= normalizer;
            bottomAdjust *= normalizer;
            topAdjust *= normalizer;

            final float maxBound = 1.5f;

            // Any extent above 1.5 is capped and the matching viewport edge moves inward by the
            // excess in pixels. Example: a 500x1000 half with no shift has vertical extents 2.0
            // and normalizer 1/250, so viewTop drops by 125 to 875 and viewBottom rises to 125,
            // leaving a 750-pixel tall viewport.
            if (leftBound > maxBound) {
                viewX += (int) ((leftBound - maxBound) / normalizer);
                leftBound = maxBound;
            }

            if (rightBound > maxBound) {
                viewRight -= (int) ((rightBound - maxBound) / normalizer);
                rightBound = maxBound;
            }

            if (bottomAdjust > maxBound) {
                viewTop -= (int) ((bottomAdjust - maxBound) / normalizer);
                bottomAdjust = maxBound;
            }

            if (topAdjust > maxBound) {
                viewBottom += (int) ((topAdjust - maxBound) / normalizer);
                topAdjust = maxBound;
            }

            viewWidth = viewRight - viewX;
            viewHeight = viewTop - viewBottom;

            // Zoom divides all four extents as in updateProjection, and the 1.5 cap doubles as the
            // third frustum argument.
            float adjLeft = leftBound / zoom;
            float adjRight = rightBound / zoom;
            float adjBottom = bottomAdjust / zoom;
            float adjTop = topAdjust / zoom;
            final float nearClip = 0.01f;
            final float farClip = 10000.0f;
            final float fov = maxBound;

            MatrixMath.frustumM(projectionMatrix, 0, fov, -adjLeft,
                    adjRight, -adjTop, adjBottom, nearClip, farClip);
        }
    }

    // Transition effect handler
    public class TransitionEffect {
        /**
         * Per-frame decrements fixed at creation; stepZoom moves zoom toward 1.0, the others move
         * toward 0.
         */
        public final float stepPanX, stepPanY, stepPanZ, stepTilt, stepZoom;
        public int framesLeft;

        /**
         * duration is positive here because setIdleTimeout only creates an effect when time > 0.
         * Example: zoom 2.0 over 10 frames gives stepZoom 0.1.
         */
        public TransitionEffect(int duration) {
            this.framesLeft = duration;
            this.stepPanX = getPanX() / duration;
            this.stepPanY = getPanY() / duration;
            this.stepPanZ = getYaw() / duration;
            this.stepTilt = getPitch() / duration;
            this.stepZoom = (getZoom() - 1.0f) / duration;
        }

        /**
         * When finished, setIdleTimeout(0) snaps every value to its exact rest value and clears
         * the effect, absorbing float rounding.
         */
        public boolean step() {
            if (framesLeft <= 0) {
                setIdleTimeout(0);
                return false;
            }

            // Each change goes through the setters, so effect bits and dirty bits (2 for pan, yaw
            // and pitch, 1 for zoom) follow and the next draw rebuilds the matrices.
            setPanX(getPanX() - stepPanX);
            setPanY(getPanY() - stepPanY);
            setYaw(getYaw() - stepPanZ);
            setPitch(getPitch() - stepTilt);
            setZoom(getZoom() - stepZoom);

            framesLeft--;

            return true;
        }
    }
}
