/*
 * Drives a four-button overlay under OpenGL ES 2.0, positioned by where the view's centre ray
 * meets the z = 0 plane. configure creates the TouchCircle buttons and the ring on first use and
 * only repositions them afterwards. pickKnob unprojects the viewport centre, records the plane hit
 * as offset, passes it to each circle to choose a selection and enforces the auto-hide timer. draw
 * blends the circles, then draws the ring moved to offset through a model matrix. When collapsed,
 * only knobs[0] shows, with a ring that fades with distance; activating it reveals three
 * navigation circles, which collapse again 5 s after nothing is selected.
 */
package app.render;

import app.res.DrawableIds;

import android.content.res.Resources;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;

import androidx.core.content.res.ResourcesCompat;

public class KnobPanel20 {
    private final Object owner;
    /**
     * Current plane hit point; drawRing translates the ring to it, and updateAlpha measures from
     * it.
     */
    private final PointF offset = new PointF();
    private TouchCircle[] knobs;
    private TexturedShape ring;
    /**
     * Milliseconds on the elapsedRealtime clock at which pickKnob collapses the panel; zero
     * disables the check.
     */
    private long hideAt = 0;
    private TouchCircle selected;
    /**
     * Static, so the ring of every KnobPanel20 is built with this single ColoredRenderer.
     */
    private static final TexturedShape.ColoredRenderer sharedListener = new TexturedShape.ColoredRenderer();

    public KnobPanel20(Object owner) {
        this.owner = owner;
    }

    /**
     * The first call builds everything; later calls only reposition, keeping drawables and
     * listeners. In landscape, the circles form one column at x = 0 (knobs 0, 3, 1, 2 from y -1.1
     * down to -1.7); in portrait, knobs[0] sits at y -1.3 under a row of 2, 1, 3 at x -0.2, 0,
     * 0.2.
     */
    private void setupKnobs(boolean isLandscape) {
        if (knobs == null) {
            ring = new TexturedShape(9, false, sharedListener);
            ring.setRing(Math.PI * 2, 0, 0, .01f, .02f);
            ring.flush();
            final float s = .075f;
            final float b = .1f;
            // The circle at index 1 uses the .1 size value; the rest use .075.
            knobs = new TouchCircle[4];
            if (isLandscape) {
                knobs[0] = new TouchCircle(0, -1.1f, 0, s, 128);
                knobs[1] = new TouchCircle(0, -1.5f, 0, b, 128);
                knobs[2] = new TouchCircle(0, -1.7f, 0, s, 128);
                knobs[3] = new TouchCircle(0, -1.3f, 0, s, 128);
            } else {
                knobs[0] = new TouchCircle(0, -1.3f, 0, s, 128);
                knobs[1] = new TouchCircle(0, -1.1f, 0, b, 128);
                knobs[2] = new TouchCircle(-.2f, -1.1f, 0, s, 128);
                knobs[3] = new TouchCircle(.2f, -1.1f, 0, s, 128);
            }
            Resources res = AppManager.getResources2();
            // Uses the application context when AppManager supplies no Resources.
            if (res == null) res = App.getContext().getResources();

            knobs[0].setListener(knobListener);

            knobs[1].setDrawable(ResourcesCompat.getDrawable(res, DrawableIds.ic_up, null));
            knobs[1].setListener(knobListener);

            knobs[2].setDrawable(ResourcesCompat.getDrawable(res, DrawableIds.ic_prev, null));
            knobs[2].setListener(knobListener);

            knobs[3].setDrawable(ResourcesCompat.getDrawable(res, DrawableIds.ic_next, null));
            knobs[3].setListener(knobListener);

            // Begins collapsed; with offset at (0, 0) the doubled distance to knobs[0] is at least
            // 2.2, so updateAlpha hides the ring and knobs[0].
            setExpanded(false);
        } else {
            if (isLandscape) {
                knobs[0].setPosition(0, -1.1f, 0);
                knobs[1].setPosition(0, -1.5f, 0);
                knobs[2].setPosition(0, -1.7f, 0);
                knobs[3].setPosition(0, -1.3f, 0);
            } else {
                knobs[0].setPosition(0, -1.3f, 0);
                knobs[1].setPosition(0, -1.1f, 0);
                knobs[2].setPosition(-.2f, -1.1f, 0);
                knobs[3].setPosition(.2f, -1.1f, 0);
            }
        }
    }

    /**
     * Ring model matrix, rebuilt from identity on each drawRing so translations never pile up
     * between frames.
     */
    public final float[] matrix = new float[16];

    protected void drawRing() {
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, offset.x, offset.y, 0);
        // Inverting blend that gives src·(1 − dst) + dst·(1 − src), keeping the ring visible over
        // light and dark pixels alike.
        GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR, GLES20.GL_ONE_MINUS_SRC_COLOR);
        ring.draw(matrix);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public void draw() {
        // The circles use premultiplied-alpha blending; normal alpha blending is put back before
        // the ring.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (TouchCircle knob : knobs)
            knob.drawShape();
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        drawRing();
    }

    /**
     * Expanded panels skip this, so the ring stays at the opaque colour set by setExpanded.
     */
    protected void refreshIfActive() {
        if (knobs[0].isEnabled())
            updateAlpha();
    }

    /**
     * Only matters while expanded: with no selection, the panel collapses 5000 ms later, and a
     * fresh selection clears the deadline.
     */
    protected void scheduleAutoHide() {
        if (!knobs[0].isEnabled()) {
            if (selected == null) hideAt = SystemClock.elapsedRealtime() + 5000;
            else hideAt = 0;
        }
    }

    /**
     * A false return tells pickKnob the point has not moved, so touch testing is skipped.
     */
    public boolean setOffset(PointF offset) {
        if (!this.offset.equals(offset)) {
            this.offset.set(offset);
            refreshIfActive();
            return true;
        }
        return false;
    }

    /**
     * Comparing first means a steady selection does not keep restarting the timer.
     */
    protected void setSelected(TouchCircle newSelection) {
        if (this.selected != newSelection) {
            this.selected = newSelection;
            scheduleAutoHide();
        }
    }

    /**
     * knobs[0] and the three navigation circles are always enabled opposite to each other; hideAt
     * is cleared in both directions.
     */
    protected void setExpanded(boolean state) {
        knobs[0].setEnabled(!state);
        knobs[1].setEnabled(state);
        knobs[2].setEnabled(state);
        knobs[3].setEnabled(state);
        // ~0 packs 255 into every byte, matching updateAlpha's output at v = 255.
        if (state) ring.setColor(~0);
        else updateAlpha();
        hideAt = 0;
    }

    private final TouchCircle.Listener knobListener = new TouchCircle.Listener() {
        @Override
        public void onChanged(TouchCircle knob) {
            // The collapsed circle only expands the panel; navigation comes from the other three.
            if (knob == knobs[0]) {
                setExpanded(true);
                return;
            }
            if (knob == knobs[1])
                AppManager.INSTANCE.getPlayerService().navigate(0);
            else if (knob == knobs[2])
                AppManager.INSTANCE.getPlayerService().navigate(-1);
            else if (knob == knobs[3])
                AppManager.INSTANCE.getPlayerService().navigate(1);
        }
    };

    // Fades the ring out as the hit point moves away from the first knob.
    protected void updateAlpha() {
        final Vec3 position = knobs[0].position;
        final float x = position.x - offset.x;
        final float y = position.y - offset.y;
        float distance = (float) Math.sqrt(x * x + y * y);
        distance *= 2f;
        // Example: knobs[0] at (0, -1.1) in landscape with offset (0, -1.0) gives a distance of
        // 0.1, doubled to 0.2, so v is about 204. From a distance of 0.5 onward, v ≤ 0 and
        // everything stays transparent.
        int v = (int) ((1f - distance) * 255);
        if (v > 0) {
            v &= 255;
            ring.setColor(255 << 24 | v << 16 | v << 8 | v);
            knobs[0].setAlpha(v);
        } else {
            ring.setColor(0);
            knobs[0].setAlpha(0);
        }
    }

    /**
     * Origin is fixed at (0, 0); only the size comes from setViewport.
     */
    private final int[] viewport = new int[]{0, 0, 0, 0};
    private final float[] unprojected = new float[4];
    /**
     * Together these describe the z = 0 plane, with world x and y as the output coordinates.
     */
    private final Vec3 planeOrigin = new Vec3(0.0f, 0.0f, 0.0f);
    private final Vec3 planeX = new Vec3(1.0f, 0.0f, 0.0f);
    private final Vec3 planeY = new Vec3(0.0f, 1.0f, 0.0f);
    private final PointF hitPoint = new PointF();

    public void pickKnob(float[] projectionMatrix, float[] modelView) {
        // Window centre; before setViewport has been called, this is (0, 0).
        int x = viewport[2] / 2;
        int y = viewport[3] / 2;
        // Ray through the viewport centre, from the near to the far plane
        GLU.gluUnProject(x, y, 0.0f, modelView, 0, projectionMatrix, 0, viewport, 0, unprojected, 0);
        // The four-argument Vec3 constructor performs the divide by w on gluUnProject's
        // homogeneous output.
        Vec3 world1 = new Vec3(unprojected[0], unprojected[1], unprojected[2], unprojected[3]);
        GLU.gluUnProject(x, y, 1.0f, modelView, 0, projectionMatrix, 0, viewport, 0, unprojected, 0);
        Vec3 world2 = new Vec3( unprojected[0], unprojected[1], unprojected[2], unprojected[3]);

        boolean hit = Vec3.rayPlaneHit(world1, world2, planeOrigin, planeX, planeY, hitPoint);
        // A point equal to the previous one is treated as a miss, so no circle handles it this
        // frame.
        if (hit) hit = setOffset(hitPoint);
        if (hit) {
            // When more than one circle accepts the point, the later one in the array wins.
            TouchCircle selected = null;
            for (TouchCircle knob : knobs) {
                if (knob.handleTouch(hitPoint))
                    selected = knob;
                knob.render();
            }
            setSelected(selected);
        } else
            for (TouchCircle knob : knobs) knob.render();

        // Evaluated on every pick so the collapse happens on the first frame after the deadline.
        if (hideAt > 0) {
            if (SystemClock.elapsedRealtime() >= hideAt)
                setExpanded(false);
        }
    }

    public void redraw() {
        draw();
    }

    public void configure(boolean isLandscape) {
        setupKnobs(isLandscape);
    }

    public void touchAt(float[] projectionMatrix, float[] modelView) {
        pickKnob(projectionMatrix, modelView);
    }

    public void setViewport(int w, int h) {
        viewport[2] = w;
        viewport[3] = h;
    }

    public void release() {
        if (knobs != null) {
            for (TouchCircle knob : knobs) knob.dispose();
            knobs = null;
        }
    }
}
