/*
 * Renders a single-view scene through GLES20. It keeps a projection, a fixed look-at view and a
 * model transform, built from seven camera values set through the CameraController setters. Each
 * setter stores its value, records in stateMask whether that value is non-zero, and sets a dirty
 * bit. draw() then rebuilds only the flagged matrices before drawing the host and drawControl. A
 * resize clears the initialized flag, so the next draw() resets the viewport and every matrix.
 * setIdleTimeout either snaps all values back to identity or starts a FrameTransition, which
 * draw() advances one step per frame.
 */
package app.settings2;

import android.opengl.GLES20;
import android.opengl.Matrix;
import app.render.ScreenPicker;
import app.render.ShaderPrograms;

public class SceneRenderer extends AbstractRenderer {
    private final SpectrumRenderer2 host;
    private int viewWidth;
    private int viewHeight;
    /**
     * Bit 1 asks for a projection rebuild and bit 2 for a model rebuild. Starting at -1 sets every
     * bit, but initialize() clears it to 0 after building everything.
     */
    private int dirtyFlags = -1;
    private boolean initialized = false;

    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    /**
     * Extra distance along -z added to depth in the model translation, so at identity the scene
     * sits 2 units in front of the eye.
     */
    private float cameraDistance = 2.0f;
    /**
     * One bit per camera value, set while that value is non-zero: 0 setPanX, 1 setPanY, 2
     * setRotation, 3 setYaw, 4 setPitch, 5 setRoll, 6 setZoom. Zero means nothing is offset, which
     * lets setIdleTimeout skip the transition.
     */
    private int stateMask = 0;
    private long frameTime = 0L;
    private float rotationX = 0.0f;
    private float panX = 0.0f;
    private float depth = 0.0f;
    private float panY = 0.0f;
    private float rotationY = 0.0f;
    private float rotationZ = 0.0f;
    private float scale = 1.0f;
    /**
     * Non-null only while an eased return to identity is running; draw() steps it once per frame.
     */
    private FrameTransition transition = null;
    private final MirrorRenderer20 drawControl;
    private final Object lock;
    private boolean flipVertical = false;
    private boolean flipHorizontal = false;
    private final ScreenPicker touchPicker = new ScreenPicker();

    public SceneRenderer(SpectrumRenderer2 host, MirrorRenderer20 drawControl, Object lock) {
        this.host = host;
        this.drawControl = drawControl;
        this.lock = lock;
    }

    /**
     * Called from draw() whenever initialized is false, so a resize takes effect on the next
     * frame. It sizes the viewport, host and picker, fixes the view at the origin looking down -z
     * with +y up, and builds both matrices before clearing the dirty bits.
     */
    private void initialize() {
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        this.host.setViewportSize(this.viewWidth, this.viewHeight);
        touchPicker.setViewport(0, 0, viewWidth, viewHeight);


        Matrix.setLookAtM(this.viewMatrix, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f);
        this.updateProjectionMatrix();
        this.updateModelMatrix();
        this.dirtyFlags = 0;
        this.initialized = true;
    }

    /**
     * Sets or clears one bit of stateMask; e.g. bit 3 with enabled true ORs in 8, and with false
     * ANDs with ~8.
     */
    private void updateStateBit(int bit, boolean enabled) {
        if (enabled) this.stateMask = (1 << bit) | this.stateMask;
        else this.stateMask &= ~(1 << bit);
    }

    public void markDirty(int flags) {
        this.dirtyFlags |= flags;
    }

    /**
     * Builds an Euler rotation from the setPitch, setYaw and setRoll values, then translates by
     * the negated setPanX and setPanY values and by -(depth + cameraDistance) on z. The result is
     * premultiplied by the view into mvpMatrix, which draw() and focusAt() both read.
     */
    protected void updateModelMatrix() {
        MatrixMath.setRotateEuler(this.modelMatrix, 0, this.rotationY, this.panY, this.rotationZ);
        Matrix.translateM(this.modelMatrix, 0, -this.rotationX, -this.panX, -(this.depth + this.cameraDistance));
        Matrix.multiplyMM(this.mvpMatrix, 0, this.viewMatrix, 0, this.modelMatrix, 0);
    }

    /**
     * The shorter screen side spans ±1/scale and the longer side is stretched by the aspect ratio;
     * e.g. 1080x1920 at scale 2 gives half-width 0.5 and half-height 1.778/2 ≈ 0.889. A flip swaps
     * the two bounds on its axis, mirroring the image.
     */
    protected void updateProjectionMatrix() {
        float aspectX = 1.0f;
        float aspectY = 1.0f;
        int w = this.viewWidth;
        int h = this.viewHeight;
        if (w < h) aspectY = (float) h / (float) w;
        else if (w > h) aspectX = (float) w / (float) h;
        float halfWidth = aspectX / this.scale;
        float halfHeight = aspectY / this.scale;
        float left = -halfWidth;
        float right = halfWidth;
        if (this.flipHorizontal) {
            left = halfWidth;
            right = -halfWidth;
        }
        float bottom = -halfHeight;
        float top = halfHeight;
        if (this.flipVertical) {
            bottom = halfHeight;
            top = -halfHeight;
        }

        MatrixMath.frustumM(this.projectionMatrix, 0, 2.0f, left, right, bottom, top, 0.01f, 1000.0f);
        ShaderPrograms.setModelMatrix(this.projectionMatrix);
    }

    /**
     * Rebuilds only the flagged matrices, projection before model, then clears all bits; with no
     * bits set it does nothing.
     */
    protected void updateIfDirty() {
        if (this.dirtyFlags == 0) return;
        if ((this.dirtyFlags & 1) != 0) this.updateProjectionMatrix();
        if ((this.dirtyFlags & 2) != 0) this.updateModelMatrix();
        this.dirtyFlags = 0;
    }

    // public API methods


    @Override
    public long getLastUpdateTime() {
        return this.frameTime;
    }

    /**
     * Returns the raw stateMask bits described above.
     */
    @Override
    public int getActiveCount() {
        return this.stateMask;
    }

    /**
     * Stores the depth offset used in the model translation; as with every setter here, an
     * unchanged value leaves the state bit and dirty flags untouched.
     */
    @Override
    public void setRotation(float depth) {
        if (this.depth != depth) {
            this.depth = depth;
            this.updateStateBit(2, depth != 0.0f);
            this.markDirty(2);
        }
    }

    @Override
    public float getPitch() {
        return this.rotationY;
    }

    /**
     * Only records the size; the viewport and matrices are rebuilt by initialize() on the next
     * draw().
     */
    @Override
    public void onSizeChanged(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.initialized = false;
    }

    /**
     * Picks at screen point (x, y) using the current projection and mvpMatrix. A hit passes the
     * picker's hitPoint to host.selectAt; a miss, or a null array, clears the selection with index
     * -1.
     */
    @Override
    public void focusAt(float x, float y) {
        float[] proj = projectionMatrix;
        float[] view = mvpMatrix;

        if (proj == null || view == null) {
            this.host.setSelectedIndex(-1);
            return;
        }

        if (this.touchPicker.pick(proj, view, x, y)) {
            this.host.selectAt(this.touchPicker.hitPoint);
        } else {
            this.host.setSelectedIndex(-1);
        }
    }

    /**
     * With a positive duration and a non-zero state, the view eases back to identity over that
     * many frames. Otherwise it snaps there at once. setLastInteraction(0) leaves any transition in
     * place, and it is replaced on the next line.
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
            // Zoom resets to 1, not 0, because the projection divides its extents by scale.
            this.setZoom(1.0f);
        } else {
            this.transition = new FrameTransition(duration);
        }
    }

    @Override
    public float getRotation() {
        return this.depth;
    }

    /**
     * Reports the host's selected index, or -1 when there is no host.
     */
    @Override
    public int getFocusState() {
        if (this.host == null) return -1;
        return this.host.getSelectedIndex();
    }

    @Override
    public float getZoom() {
        return this.scale;
    }

    /**
     * Returns panX, the field setPanY writes; getters and setters are paired by method name, not
     * by field name.
     */
    @Override
    public float getPanY() {
        return this.panX;
    }

    @Override
    public float getYaw() {
        return this.panY;
    }

    @Override
    public void setRoll(float rotationZ) {
        if (this.rotationZ != rotationZ) {
            this.rotationZ = rotationZ;
            this.updateStateBit(5, rotationZ != 0.0f);
            this.markDirty(2);
        }
    }

    @Override
    public void setPanX(float rotationX) {
        if (this.rotationX != rotationX) {
            this.rotationX = rotationX;
            this.updateStateBit(0, rotationX != 0.0f);
            this.markDirty(2);
        }
    }

    @Override
    public void setYaw(float panY) {
        if (this.panY != panY) {
            this.panY = panY;
            this.updateStateBit(3, panY != 0.0f);
            this.markDirty(2);
        }
    }

    /**
     * Each frame brings the matrices up to date and updates the host. It then clears the color
     * buffer (16384 is GL_COLOR_BUFFER_BIT), hands mvpMatrix to ShaderPrograms.setViewMatrix, and
     * draws drawControl and the host.
     */
    @Override
    public void draw() {
        if (!this.initialized)   this.initialize(); else   this.updateIfDirty();
        this.drawControl.setFlipped3(false);
        this.host.update();
        GLES20.glClear(16384);
        ShaderPrograms.setViewMatrix(this.mvpMatrix);
        this.drawControl.draw(0);
        this.host.render();
        // Stepping after drawing means each step's changes are rendered on the following frame;
        // the final step nulls this field through setIdleTimeout(0).
        if (this.transition != null)   this.transition.step();
    }

    @Override
    public void setPanY(float panX) {
        if (this.panX != panX) {
            this.panX = panX;
            this.updateStateBit(1, panX != 0.0f);
            this.markDirty(2);
        }
    }

    @Override
    public float getPanX() {
        return this.rotationX;
    }

    @Override
    public float getRoll() {
        return this.rotationZ;
    }

    /**
     * A non-zero time cancels any running transition; time 0 keeps it.
     */
    @Override
    public void setLastInteraction(long time) {
        this.frameTime = time;
        if (time != 0L)   this.transition = null;
    }

    /**
     * Zoom feeds the projection, so it marks bit 1 rather than bit 2; bit 6 is set for any
     * non-zero zoom, including 1.
     */
    @Override
    public void setZoom(float scale) {
        if (this.scale != scale) {
            this.scale = scale;
            this.updateStateBit(6, scale != 0.0f);
            this.markDirty(1);
        }
    }

    @Override
    public void setPitch(float rotationY) {
        if (this.rotationY != rotationY) {
            this.rotationY = rotationY;
            this.updateStateBit(4, rotationY != 0.0f);
            this.markDirty(2);
        }
    }

    /**
     * Only marks the projection dirty; updateProjectionMatrix reads the flag on the next draw().
     */
    @Override
    public void setFlipHorizontal(boolean flipH) {
        if (this.flipHorizontal != flipH) {
            this.flipHorizontal = flipH;
            this.markDirty(1);
        }
    }

    @Override
    public void setFlipVertical(boolean flipV) {
        if (this.flipVertical != flipV) {
            this.flipVertical = flipV;
            this.markDirty(1);
        }
    }

    @Override
    public void dispose() {
    }

    /**
     * Splits each current camera value, and scale's distance from 1, into equal per-frame steps.
     * E.g. 4 frames starting from scale 3 gives stepScale 0.5, so zoom goes 2.5, 2, 1.5, 1.
     */
    public class FrameTransition {
        public int remainingFrames;
        public final float stepRotationX;
        public final float stepPanX;
        public final float stepDepth;
        public final float stepPanY;
        public final float stepRotationY;
        public final float stepRotationZ;
        public final float stepScale;

        public FrameTransition(int frames) {
            this.remainingFrames = frames;
            this.stepRotationX = SceneRenderer.this.rotationX / frames;
            this.stepPanX = SceneRenderer.this.panX / frames;
            this.stepDepth = SceneRenderer.this.depth / frames;
            this.stepPanY = SceneRenderer.this.panY / frames;
            this.stepRotationY = SceneRenderer.this.rotationY / frames;
            this.stepRotationZ = SceneRenderer.this.rotationZ / frames;
            this.stepScale = (SceneRenderer.this.scale - 1.0f) / frames;
        }

        /**
         * Once the frames are used up, it calls setIdleTimeout(0) to snap exactly to identity and
         * remove float drift; that also sets the transition to null.
         */
        public boolean step() {
            if (this.remainingFrames <= 0) {
                SceneRenderer.this.setIdleTimeout(0);
                return false;
            }
            // Each setter receives the current value minus its fixed step, so values reach 0 (or 1
            // for zoom) linearly, apart from float rounding.
            SceneRenderer.this.setPanX(SceneRenderer.this.rotationX - this.stepRotationX);
            SceneRenderer.this.setPanY(SceneRenderer.this.panX - this.stepPanX);
            SceneRenderer.this.setRotation(SceneRenderer.this.depth - this.stepDepth);
            SceneRenderer.this.setYaw(SceneRenderer.this.panY - this.stepPanY);
            SceneRenderer.this.setPitch(SceneRenderer.this.rotationY - this.stepRotationY);
            SceneRenderer.this.setRoll(SceneRenderer.this.rotationZ - this.stepRotationZ);
            SceneRenderer.this.setZoom(SceneRenderer.this.scale - this.stepScale);
            // After n steps this reaches 0, and the next call performs the snap, so a duration of
            // n takes n+1 draws to finish.
            this.remainingFrames--;
            return true;
        }
    }
}
