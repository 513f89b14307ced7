/*
 * Runs a four-knob overlay drawn with OpenGL ES 1.x fixed-function calls and aimed by the view
 * direction, not by touch coordinates. configure builds the knobs once and afterwards only moves
 * them. Each frame, pickKnob casts a ray through the viewport centre onto the z = 0 plane, stores
 * the hit as offset, lets the knobs test it, updates the selection and checks the auto-hide
 * deadline; draw then paints the knobs and a ring cursor at offset. When collapsed, only knobs[0]
 * is enabled and the ring fades with distance from it; activating it enables the other three,
 * which call navigate on the player service. configure and setViewport must run before pickKnob or
 * draw, which need knobs to be non-null.
 */
package app.render;

import app.res.DrawableIds;

import android.content.res.Resources;
import android.graphics.PointF;
import android.opengl.GLES10;
import android.opengl.GLU;
import android.os.SystemClock;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;

import androidx.core.content.res.ResourcesCompat;

public class KnobPanel {
    private final Object owner;
    /**
     * Last plane hit point in plane x, y; the ring is translated here and updateAlpha measures
     * distance from it.
     */
    private final PointF offset = new PointF();
    private Knob[] knobs;
    private FixedFunctionMesh ring;
    /**
     * elapsedRealtime deadline in milliseconds after which pickKnob collapses the panel; 0 means
     * no deadline is pending.
     */
    private long hideAt = 0;
    private Knob selected;


    public KnobPanel(Object owner) {
        this.owner = owner;
    }

    /**
     * Only the first call creates the ring and knobs; later calls just move them, so drawables and
     * listeners survive an orientation change. Landscape stacks everything on x = 0 with knobs 0,
     * 3, 1, 2 going down from y -1.1 in 0.2 steps; portrait puts knobs[0] at y -1.3 below a row of
     * knobs 2, 1, 3 at x -0.2, 0, 0.2.
     */
    private void setupKnobs(boolean isLandscape) {
        if (knobs == null) {
            ring = new FixedFunctionMesh(9, 0, false);
            ring.setRingVertices(Math.PI * 2, 0, 0, .01f, .02f);
            ring.flush();
            final float s = .075f;
            final float b = .1f;
            // knobs[1] gets the larger .1 size value; the other three get .075.
            knobs = new Knob[4];

            if (isLandscape) {
                knobs[0] = new Knob(0, -1.1f, 0, s, 128);
                knobs[1] = new Knob(0, -1.5f, 0, b, 128);
                knobs[2] = new Knob(0, -1.7f, 0, s, 128);
                knobs[3] = new Knob(0, -1.3f, 0, s, 128);
            } else {
                knobs[0] = new Knob(0, -1.3f, 0, s, 128);
                knobs[1] = new Knob(0, -1.1f, 0, b, 128);
                knobs[2] = new Knob(-.2f, -1.1f, 0, s, 128);
                knobs[3] = new Knob(.2f, -1.1f, 0, s, 128);
            }

            Resources res = AppManager.getResources2();
            // Falls back to the application context's Resources when AppManager returns none.
            if (res == null) res = App.getContext().getResources();

            // knobs[0] gets the listener but no drawable.
            knobs[0].setListener(knobListener);

            knobs[1].setDrawable(ResourcesCompat.getDrawable(res, DrawableIds.ic_up, null));
            knobs[1].setListener(knobListener);

            knobs[2].setDrawable(ResourcesCompat.getDrawable(res, DrawableIds.ic_prev, null));
            knobs[2].setListener(knobListener);

            knobs[3].setDrawable(ResourcesCompat.getDrawable(res, DrawableIds.ic_next, null));
            knobs[3].setListener(knobListener);

            // Starts collapsed: offset is still (0, 0) and knobs[0] is at least 1.1 away, so
            // updateAlpha makes the ring and knobs[0] fully transparent.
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

    protected void drawRing() {
        GLES10.glPushMatrix();
        GLES10.glTranslatef(offset.x, offset.y, 0);
        // Inverting blend, so each pixel becomes src·(1 − dst) + dst·(1 − src) and the ring
        // contrasts with whatever lies under it.
        GLES10.glBlendFunc(GLES10.GL_ONE_MINUS_DST_COLOR, GLES10.GL_ONE_MINUS_SRC_COLOR);
        ring.draw();
        GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
        GLES10.glPopMatrix();
    }

    public void draw() {
        // Knob shapes are blended as premultiplied colour (source added unscaled); standard alpha
        // blending is restored before the ring is drawn.
        GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
        for (Knob knob : knobs)
            knob.drawShape();
        GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);

        drawRing();
    }

    /**
     * Only while collapsed does the ring follow the distance to knobs[0]; once expanded, it keeps
     * the opaque colour that setExpanded set.
     */
    protected void refreshIfActive() {
        if (knobs[0].isEnabled())
            updateAlpha();
    }

    /**
     * A deadline is set only while expanded: losing the selection starts a 5000 ms countdown, and
     * selecting a knob cancels it.
     */
    protected void scheduleAutoHide() {
        if (!knobs[0].isEnabled()) {
            if (selected == null) hideAt = SystemClock.elapsedRealtime() + 5000;
            else hideAt = 0;
        }
    }

    /**
     * Returns false for an unchanged point, which makes pickKnob skip touch handling for that
     * frame.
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
     * Auto-hide is rescheduled only when the selection changes, not on every frame.
     */
    protected void setSelected(Knob newSelection) {
        if (this.selected != newSelection) {
            this.selected = newSelection;
            scheduleAutoHide();
        }
    }

    /**
     * Collapsed enables only knobs[0] and expanded enables only the other three; either way, any
     * pending deadline is cleared.
     */
    protected void setExpanded(boolean state) {
        knobs[0].setEnabled(!state);
        knobs[1].setEnabled(state);
        knobs[2].setEnabled(state);
        knobs[3].setEnabled(state);
        // ~0 sets all four bytes to 255, which is the packing updateAlpha produces when v is 255.
        if (state) ring.setColor(~0);
        else updateAlpha();
        hideAt = 0;
    }

    private final Knob.KnobListener knobListener = new Knob.KnobListener() {
        @Override
        public void onChanged(Knob knob) {
            // Activating knobs[0] only expands the panel and triggers no navigation.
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
        // Example: knobs[0] at (0, -1.3) and offset at (0, -1.1) give a distance of 0.2, doubled
        // to 0.4, so v is about 153 and the ring turns opaque grey. Any distance of 0.5 or more
        // gives v ≤ 0 and hides both the ring and knobs[0].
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
     * setViewport fills only the width and height; the origin stays at (0, 0).
     */
    private final int[] viewport = new int[]{0, 0, 0, 0};
    private final float[] unprojected = new float[4];
    /**
     * The pick plane is z = 0 with the world x and y axes as its coordinates.
     */
    private final Vec3 planeOrigin = new Vec3(0.0f, 0.0f, 0.0f);
    private final Vec3 planeX = new Vec3(1.0f, 0.0f, 0.0f);
    private final Vec3 planeY = new Vec3(0.0f, 1.0f, 0.0f);
    private final PointF hitPoint = new PointF();

    public void pickKnob(float[] projectionMatrix, float[] modelView) {
        // With the initial zero size, the ray passes through window point (0, 0), so setViewport
        // has to come first.
        int x = viewport[2] / 2;
        int y = viewport[3] / 2;
        // Ray through the viewport centre, from the near to the far plane
        GLU.gluUnProject(x, y, 0.0f, modelView, 0, projectionMatrix, 0, viewport, 0, unprojected, 0);
        // gluUnProject writes homogeneous x, y, z, w, and this constructor divides by w.
        Vec3 world1 = new Vec3(unprojected[0], unprojected[1], unprojected[2], unprojected[3]);
        GLU.gluUnProject(x, y, 1.0f, modelView, 0, projectionMatrix, 0, viewport, 0, unprojected, 0);
        Vec3 world2 = new Vec3(unprojected[0], unprojected[1], unprojected[2], unprojected[3]);

        boolean hit = Vec3.rayPlaneHit(world1, world2, planeOrigin, planeX, planeY, hitPoint);
        // An unchanged hit point counts as no hit, so the knobs are only rendered and the
        // selection stays as it was.
        if (hit) hit = setOffset(hitPoint);
        if (hit) {
            // If several knobs accept the point, the last one in array order becomes the
            // selection.
            Knob selected = null;
            for (Knob knob : knobs) {
                if (knob.handleTouch(hitPoint))
                    selected = knob;
                knob.render();
            }
            setSelected(selected);
        } else
            for (Knob knob : knobs) knob.render();

        // Checked on every pick, so the panel collapses on the first frame past the deadline.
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
            for (Knob knob : knobs) knob.dispose();
            knobs = null;
        }
    }
}
