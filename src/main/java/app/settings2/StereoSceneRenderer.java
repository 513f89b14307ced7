/*
 * Renders the scene with GLES10 fixed-function matrices, either in one full viewport or, when the
 * split mode is positive, as a side-by-side pair of half-width eye viewports. Camera setters store
 * values, track non-zero ones in stateMask and set dirty bits: 1 for projection, 2 for view, 4 for
 * model. draw() reinitializes after a resize or mode change; otherwise it refreshes only flagged
 * matrices, and projection and view rebuilds are forwarded to both eyes. The model may be
 * premultiplied by the current screen session's orientation matrix, and a KnobPanel overlay is
 * configured, fed the matrices and redrawn with the scene. setIdleTimeout eases pan, yaw, pitch
 * and zoom back through a StereoTransition.
 */
package app.settings2;

import android.opengl.GLES10;
import android.opengl.Matrix;
import app.render.KnobPanel;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MainScreenController;

public class StereoSceneRenderer extends RendererBase {
    private int viewWidth, viewHeight;
    private final Object lock;

    private final GlPlotRenderer host;

    private final MirrorRenderer10 controller;
    /**
     * Bits 1, 2 and 4 select projection, view and model rebuilds in refresh(); -1 sets them all
     * until initialize() clears them.
     */
    private int dirtyFlags = -1;
    /**
     * Non-null only while the split mode is positive; created by initialize() and dropped on
     * resize so the eyes are rebuilt for the new size.
     */
    private StereoViewports stereoViewports = null;

    private final KnobPanel overlayRenderer;
    /**
     * Set when stereoEnabled or the size changes, so the next draw() calls
     * overlayRenderer.configure once.
     */
    private boolean projectionDirty = true;
    private boolean stereoEnabled;
    /**
     * Values of 0 or less draw one view; 1 puts eye 1 on the left half and eye 2 on the right;
     * other positive values swap them.
     */
    private int stereoMode;
    private boolean initialized = false;

    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    private float cameraDistance = 2.0f;
    private float depth = 0.0f;
    /**
     * Horizontal shift in pixels from setShiftX, clamped per eye to a quarter of the eye width.
     */
    private int renderMode = 0;
    /**
     * Vertical shift in pixels from setShiftY, clamped per eye to a quarter of the eye height.
     */
    private int overlayMode = 0;
    private float scale = 1.0f;
    /**
     * Horizontal offset of each eye from center: eye 2 sits at +0.031 and any other eye at -0.031.
     */
    private float eyeSeparation = 0.031f;
    private int stateMask = 0;
    private long frameTime = 0L;
    private float panX = 0.0f;
    private float panY = 0.0f;
    private float depthOffset = 0.0f;
    private float tiltAngle = 0.0f;
    private float zoom = 1.0f;
    private StereoTransition transition = null;

    public StereoSceneRenderer(GlPlotRenderer host, MirrorRenderer10 controller, Object lock) {
        this.lock = lock;

        this.host = host;
        this.controller = controller;
        this.overlayRenderer = new KnobPanel(this.lock);
    }


    /**
     * Builds or drops stereoViewports first, because updateProjection and updateView forward to
     * the eyes and only updateProjection fills their viewport fields. In stereo the host is told
     * half the width, e.g. 960x1080 for a 1920x1080 view.
     */
    private void initialize() {
        if (this.stereoMode > 0) {
            this.stereoViewports = new StereoViewports(this.viewWidth, this.viewHeight);
            this.host.setViewportSize(this.viewWidth / 2, this.viewHeight);
        } else {
            GLES10.glViewport(0, 0, this.viewWidth, this.viewHeight);
            this.host.setViewportSize(this.viewWidth, this.viewHeight);
            this.stereoViewports = null;
        }

        this.updateProjection();
        this.updateView();
        this.updateModel();
        this.dirtyFlags = 0;
        this.initialized = true;
    }


    /**
     * Stores a flag that the next draw() passes to the overlay's configure; the matrices are
     * unaffected.
     */
    @Override
    public void setFlipped(boolean value) {
        if (this.stereoEnabled != value) {
            this.stereoEnabled = value;
            this.projectionDirty = true;
        }
    }

    @Override
    public void setShiftY(int value) {
        if (this.overlayMode != value) {
            this.overlayMode = value;
            this.markDirty(1);
        }
    }

    @Override
    public int getSplitMode() {
        return this.stereoMode;
    }

    /**
     * Only calls release() on the overlay panel.
     */
    @Override
    public void drawScene() {
        this.overlayRenderer.release();
    }

    /**
     * Returns the session orientation matrix times the model, written into mvpMatrix, or the plain
     * modelMatrix when there is no screen or no orientation matrix. The returned array is shared
     * state that the next call may overwrite.
     */
    protected float[] buildModelMatrix() {
        MainScreenController controller = AppManager.getCurrentScreen();
        if (controller != null) {
            float[] sessionMatrix = controller.getScreenSession().getOrientationMatrix();
            if (sessionMatrix != null) {
                Matrix.multiplyMM(this.mvpMatrix, 0, sessionMatrix, 0, this.modelMatrix, 0);
                return this.mvpMatrix;
            }
        }
        return this.modelMatrix;
    }

    public void markDirty(int flags) {
        this.dirtyFlags |= flags;
    }

    /**
     * Places the eye at the origin looking down -z and shifts the world by -panX, -panY, then
     * rebuilds each eye's own view when in stereo.
     */
    protected void updateView() {
        Matrix.setLookAtM(this.viewMatrix, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f);
        Matrix.translateM(this.viewMatrix, 0, -this.panX, -this.panY, 0.0f);

        if (this.stereoViewports != null)
            this.stereoViewports.updateViewBoth();
    }

    /**
     * The shorter side spans ±1/zoom and the longer side is scaled by the aspect ratio. In stereo
     * the frustum's third argument is 1.5 instead of 2.0, the same value the eye frustums use. The
     * result is loaded into the GL projection stack (5889 is GL_PROJECTION).
     */
    protected void updateProjection() {
        float aspectX = 1.0f;
        float aspectY = 1.0f;
        int w = this.viewWidth;
        int h = this.viewHeight;

        if (w < h) aspectY = (float) h / (float) w;
        else if (w > h) aspectX = (float) w / (float) h;

        float halfWidth = aspectX / this.zoom;
        float halfHeight = aspectY / this.zoom;
        float fov = this.stereoMode > 0 ? 1.5f : 2.0f;
        MatrixMath.frustumM(this.projectionMatrix, 0, fov, -halfWidth, halfWidth, -halfHeight, halfHeight, 0.01f, 10000.0f);
        GLES10.glMatrixMode(5889);
        GLES10.glLoadMatrixf(this.projectionMatrix, 0);

        if (this.stereoViewports != null)
            this.stereoViewports.updateProjectionBoth();
    }

    /**
     * Rotates by the setModelRotation value, scales uniformly by the setModelScale value, then
     * moves back cameraDistance. Because the translation follows the scale in the product, the
     * offset is scaled too; e.g. scale 1.5 places the model 3 units from the eye.
     */
    protected void updateModel() {
        MatrixMath.setRotateEuler(this.modelMatrix, 0, this.depth, 0.0f, 0.0f);
        Matrix.scaleM(this.modelMatrix, 0, this.scale, this.scale, this.scale);
        Matrix.translateM(this.modelMatrix, 0, 0.0f, 0.0f, -this.cameraDistance);
    }

    /**
     * Rebuilds flagged matrices in projection, view, model order and clears all bits; nothing
     * happens when no bit is set.
     */
    protected void refresh() {
        if (this.dirtyFlags == 0) return;
        if ((this.dirtyFlags & 1) != 0) this.updateProjection();
        if ((this.dirtyFlags & 2) != 0) this.updateView();
        if ((this.dirtyFlags & 4) != 0) this.updateModel();
        this.dirtyFlags = 0;
    }

    // public API methods


    @Override
    public long getLastUpdateTime() {
        return this.frameTime;
    }

    @Override
    public int getActiveCount() {
        return this.stateMask;
    }

    /**
     * Ignored here, so setIdleTimeout's call to it has no effect and getRotation always returns 0.
     */
    @Override
    public void setRotation(float depth) {
    }

    @Override
    public float getPitch() {
        return this.tiltAngle;
    }

    /**
     * Drops the eye viewports, forces initialize() on the next draw(), passes the new size to the
     * overlay and marks it for reconfiguring.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        if (this.stereoViewports != null) this.stereoViewports = null;
        this.initialized = false;
        this.overlayRenderer.setViewport(width, height);
        this.projectionDirty = true;
    }

    @Override
    public void focusAt(float x, float y) {
    }

    /**
     * Snaps to identity when duration is 0 or less or no value is offset; otherwise starts a
     * StereoTransition over duration frames.
     */
    @Override
    public void setIdleTimeout(int duration) {
        this.setLastInteraction(0L);
        if (duration <= 0 || this.stateMask == 0) {
            this.transition = null;
            this.setPanX(0.0f);
            this.setPanY(0.0f);
            this.setRotation(0.0f);
            this.setYaw(0.0f);
            this.setPitch(0.0f);
            this.setRoll(0.0f);
            this.setZoom(1.0f);
        } else {
            this.transition = new StereoTransition(duration);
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
        return this.depthOffset;
    }

    @Override
    public void setRoll(float rotationZ) {
    }

    @Override
    public void setPanX(float panX) {
        if (this.panX != panX) {
            this.panX = panX;
            this.updateStateBit(0, panX != 0.0f);
            this.markDirty(2);
        }
    }

    @Override
    public void setYaw(float panZ) {
        if (this.depthOffset != panZ) {
            this.depthOffset = panZ;
            this.updateStateBit(3, panZ != 0.0f);
            this.markDirty(2);
        }
    }

    /**
     * Initializes or refreshes, picks the model matrix, reconfigures the overlay if needed, hands
     * it the matrices, tells the controller whether stereo is active and updates the host. Mono
     * draws clear the color buffer (16384) and load view times model into GL_MODELVIEW (5888);
     * stereo draws per eye. A transition steps last, so its changes appear next frame.
     */
    @Override
    public void draw() {
        if (!this.initialized) this.initialize();
        else this.refresh();

        float[] model = this.buildModelMatrix();
        if (this.projectionDirty) {
            this.overlayRenderer.configure(this.stereoEnabled);
            this.projectionDirty = false;
        }
        this.overlayRenderer.touchAt(this.projectionMatrix, model);
        this.controller.setFlipped2(this.stereoViewports != null);
        this.host.update();


        if (this.stereoViewports == null) {
            GLES10.glClear(16384);
            GLES10.glMatrixMode(5888);
            GLES10.glLoadMatrixf(this.viewMatrix, 0);
            GLES10.glMultMatrixf(model, 0);

            this.controller.draw(0);
            this.host.render();
            this.overlayRenderer.redraw();
        } else
            this.stereoViewports.drawBoth(model);

        if (this.transition != null) this.transition.step();
    }

    @Override
    public void setPanY(float panY) {
        if (this.panY != panY) {
            this.panY = panY;
            this.updateStateBit(1, panY != 0.0f);
            this.markDirty(2);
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
    public void setLastInteraction(long time) {
        this.frameTime = time;
        if (time != 0L) this.transition = null;
    }

    /**
     * Marks the projection dirty, which in stereo also rebuilds both eye frustums, since they
     * divide their extents by zoom.
     */
    @Override
    public void setZoom(float zoom) {
        if (this.zoom != zoom) {
            this.zoom = zoom;
            this.updateStateBit(6, zoom != 0.0f);
            this.markDirty(1);
        }
    }

    @Override
    public void setPitch(float tiltAngle) {
        if (this.tiltAngle != tiltAngle) {
            this.tiltAngle = tiltAngle;
            this.updateStateBit(4, tiltAngle != 0.0f);
            this.markDirty(2);
        }
    }

    /**
     * Both shifts mark the projection dirty because EyeViewport.updateProjection turns them into
     * frustum extents and viewport bounds.
     */
    @Override
    public void setShiftX(int mode) {
        if (this.renderMode != mode) {
            this.renderMode = mode;
            this.markDirty(1);
        }
    }

    /**
     * Sets the uniform scale used by updateModel and marks bit 4.
     */
    @Override
    public void setModelScale(float cameraDistance) {
        if (this.scale != cameraDistance) {
            this.scale = cameraDistance;
            this.markDirty(4);
        }
    }

    /**
     * Sets the first Euler angle used by updateModel and marks bit 4.
     */
    @Override
    public void setModelRotation(float scale) {
        if (this.depth != scale) {
            this.depth = scale;
            this.markDirty(4);
        }
    }

    /**
     * A changed mode forces initialize() on the next draw(), which creates or drops the eye
     * viewports.
     */
    @Override
    public void setSplitMode(int mode) {
        if (this.stereoMode != mode) {
            this.stereoMode = mode;
            this.initialized = false;
        }
    }

    private void updateStateBit(int bit, boolean enabled) {
        if (enabled) this.stateMask = (1 << bit) | this.stateMask;
        else this.stateMask &= ~(1 << bit);
    }

    /**
     * Splits the full view into two half-width eye viewports, choosing from stereoMode which eye
     * goes left; e.g. 1920x1080 gives columns 0–960 and 960–1920, each 1080 high.
     */
    protected class StereoViewports {
        private final EyeViewport leftEye;
        private final EyeViewport rightEye;

        public StereoViewports(int width, int height) {
            int halfWidth = width / 2;
            if (StereoSceneRenderer.this.stereoMode == 1) {
                this.leftEye = new EyeViewport(0, height, halfWidth, 0, 1);
                this.rightEye = new EyeViewport(halfWidth, height, width, 0, 2);
            } else {
                this.leftEye = new EyeViewport(0, height, halfWidth, 0, 2);
                this.rightEye = new EyeViewport(halfWidth, height, width, 0, 1);
            }

        }

        public void drawBoth(float[] mvpMatrix) {
            GLES10.glClear(16384);
            this.leftEye.draw(mvpMatrix);
            this.rightEye.draw(mvpMatrix);
        }

        public void updateViewBoth() {
            this.leftEye.updateView();
            this.rightEye.updateView();
        }

        public void updateProjectionBoth() {
            this.leftEye.updateProjection();
            this.rightEye.updateProjection();
        }
    }

    /**
     * Holds one eye's pixel rectangle, off-axis projection and shifted view. The constructor
     * receives top as the full height and bottom as 0, and updateProjection derives the clipped
     * viewport from them.
     */
    protected class EyeViewport {
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;
        private final int width;
        private final int height;
        private final float[] projectionMatrix = new float[16];
        private final float[] viewMatrix = new float[16];
        private final int eye;
        private int viewportX;
        private int viewportY;
        private int viewportRight;
        private int viewportTop;
        private int viewportWidth;
        private int viewportHeight;

        public EyeViewport(int left, int top, int right, int bottom, int eye) {
            this.eye = eye;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.width = right - left;
            this.height = top - bottom;
        }

        /**
         * glViewport gets viewportTop as its lower y, which updateProjection starts at bottom. The
         * controller is drawn with this eye's id, then the host and overlay.
         */
        public void draw(float[] mvpMatrix) {
            GLES10.glViewport(this.viewportX, this.viewportTop, this.viewportWidth, this.viewportHeight);
            GLES10.glMatrixMode(5889);
            GLES10.glLoadMatrixf(this.projectionMatrix, 0);
            GLES10.glMatrixMode(5888);
            GLES10.glLoadMatrixf(this.viewMatrix, 0);
            GLES10.glMultMatrixf(mvpMatrix, 0);
            StereoSceneRenderer.this.controller.draw(this.eye);
            StereoSceneRenderer.this.host.render();
            StereoSceneRenderer.this.overlayRenderer.redraw();
        }

        /**
         * Both eyes aim at (0, 0, -1), so the two views converge one unit ahead; the pan shift is
         * applied after, as in the single view.
         */
        public void updateView() {
            float eyeOffsetX = this.eye == 2 ? StereoSceneRenderer.this.eyeSeparation : -StereoSceneRenderer.this.eyeSeparation;
            Matrix.setLookAtM(this.viewMatrix, 0, eyeOffsetX, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f);
            Matrix.translateM(this.viewMatrix, 0, -StereoSceneRenderer.this.panX, -StereoSceneRenderer.this.panY, 0.0f);
        }

        /**
         * Example for a 960x1080 eye with shift 120 and no vertical shift: halfX is 480, and eye 1
         * gets leftEdge 360, rightEdge 600 and scaleX 1/600. That gives extents 0.6 and 1.0
         * horizontally and 0.9 vertically; eye 2 mirrors this to 1.0 and 0.6.
         */
        public void updateProjection() {
            this.viewportX = this.left;
            this.viewportY = this.top;
            this.viewportRight = this.right;
            this.viewportTop = this.bottom;
            int renderSepMax = this.width / 4;
            int renderSep = StereoSceneRenderer.this.renderMode;
            // The clamp keeps the sign; e.g. a 960-wide eye caps the shift at ±240.
            if (Math.abs(renderSep) > renderSepMax) renderSep = renderSep < 0 ? -renderSepMax : renderSepMax;
            int overlaySepMax = this.height / 4;
            int overlaySep = StereoSceneRenderer.this.overlayMode;
            if (Math.abs(overlaySep) > overlaySepMax)
                overlaySep = overlaySep < 0 ? -overlaySepMax : overlaySepMax;

            float halfX = this.width / 2.0f;
            float halfY = this.height / 2.0f;
            float bottomHalf = halfY - overlaySep;
            float topHalf = halfY + overlaySep;

            float leftEdge;
            float rightEdge;
            float scaleX;
            // Eye 1 normalizes by rightEdge and eye 2 by leftEdge, so that edge's extent becomes
            // exactly 1 and the others scale by the same factor.
            if (this.eye == 1) {
                leftEdge = halfX - renderSep;
                rightEdge = halfX + renderSep;
                scaleX = 1.0f / rightEdge;
            } else {
                leftEdge = halfX + renderSep;
                scaleX = 1.0f / leftEdge;
                rightEdge = halfX - renderSep;
            }

            // Frustum extents are capped at 1.5; the excess is cut from the viewport instead.
            float leftScale = leftEdge * scaleX;
            // The viewport edge moves in by edge - 1.5/scaleX pixels, truncated. E.g. a 540x1920
            // eye with no shifts has scaleX 1/270 and vertical extents 960/270 ≈ 3.56. viewportY
            // and viewportTop then each move about 960 - 405 = 555 pixels, leaving a height near
            // 810.
            if (leftScale > 1.5f) {
                this.viewportX += (int) ((leftScale - 1.5f) / scaleX);
                leftScale = 1.5f;
            }

            float rightScale = rightEdge * scaleX;
            if (rightScale > 1.5f) {
                this.viewportRight -= (int) ((rightScale - 1.5f) / scaleX);
                rightScale = 1.5f;
            }

            float bottomScale = bottomHalf * scaleX;
            if (bottomScale > 1.5f) {
                this.viewportY -= (int) ((bottomScale - 1.5f) / scaleX);
                bottomScale = 1.5f;
            }

            float topScale = topHalf * scaleX;
            if (topScale > 1.5f) {
                this.viewportTop += (int) ((topScale - 1.5f) / scaleX);
                topScale = 1.5f;
            }

            // Zoom is applied after clipping, so zooming narrows the frustum without changing the
            // viewport.
            leftScale /= StereoSceneRenderer.this.zoom;
            rightScale /= StereoSceneRenderer.this.zoom;
            topScale /= StereoSceneRenderer.this.zoom;
            bottomScale /= StereoSceneRenderer.this.zoom;
            // Height is viewportY minus viewportTop because viewportY starts at the full height
            // and viewportTop at 0.
            this.viewportWidth = this.viewportRight - this.viewportX;
            this.viewportHeight = this.viewportY - this.viewportTop;
            // The vertical bounds are -topScale and bottomScale, so a non-zero vertical shift
            // makes them unequal and moves the image up or down within the eye.
            MatrixMath.frustumM(this.projectionMatrix, 0, 1.5f, -leftScale, rightScale, -topScale, bottomScale, 0.01f, 10000.0f);
        }
    }

    /**
     * Splits panX, panY, depthOffset, tiltAngle and zoom's distance from 1 into equal per-frame
     * steps; rotation and roll are not stepped, as this renderer ignores them.
     */
    public class StereoTransition {
        public int remainingFrames;
        public final float stepPanX;
        public final float stepPanY;
        public final float stepPanZ;
        public final float stepTiltAngle;
        public final float stepZoom;

        public StereoTransition(int frames) {
            this.remainingFrames = frames;
            this.stepPanX = StereoSceneRenderer.this.panX / frames;
            this.stepPanY = StereoSceneRenderer.this.panY / frames;
            this.stepPanZ = StereoSceneRenderer.this.depthOffset / frames;
            this.stepTiltAngle = StereoSceneRenderer.this.tiltAngle / frames;
            this.stepZoom = (StereoSceneRenderer.this.zoom - 1.0f) / frames;
        }

        /**
         * Applies one step per call. After remainingFrames reaches 0, the next call snaps exactly
         * to identity through setIdleTimeout(0), which also clears the transition.
         */
        public boolean step() {
            if (this.remainingFrames <= 0) {
                StereoSceneRenderer.this.setIdleTimeout(0);
                return false;
            }
            StereoSceneRenderer.this.setPanX(StereoSceneRenderer.this.panX - this.stepPanX);
            StereoSceneRenderer.this.setPanY(StereoSceneRenderer.this.panY - this.stepPanY);
            StereoSceneRenderer.this.setYaw(StereoSceneRenderer.this.depthOffset - this.stepPanZ);
            StereoSceneRenderer.this.setPitch(StereoSceneRenderer.this.tiltAngle - this.stepTiltAngle);
            StereoSceneRenderer.this.setZoom(StereoSceneRenderer.this.zoom - this.stepZoom);
            this.remainingFrames--;
            return true;
        }
    }
}
