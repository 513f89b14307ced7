/*
 * Finds where a screen cursor lands on the plane through the origin spanned by the x and y axes.
 * pick unprojects the cursor at depths 0 and 1 to get a ray, then Vec3.rayPlaneHitAlt intersects
 * it with that plane and writes into hitPoint. setViewport must be called first.
 */
package app.render;

import android.graphics.PointF;
import android.opengl.GLU;

public class ScreenPicker {
    private final int[] viewport = new int[] { 0, 0, 0, 0 };
    private final Vec3 planePt = new Vec3(0, 0, 0);
    private final Vec3 planeVecX = new Vec3(1, 0, 0);
    private final Vec3 planeVecY = new Vec3(0, 1, 0);
    private final float[] ptCursor = new float[4];
    public final PointF hitPoint = new PointF();

    public boolean pick(float[] mProjection, float[] mView,
                        float cursorX, float cursorY) {
        // Cursor y counts down from the top, while GL window y counts up from the viewport origin:
        // with offset 0 and height 800, a cursor y of 100 becomes 700.
        cursorY = viewport[1] + viewport[3] - cursorY;
        GLU.gluUnProject(cursorX, cursorY, 0f, mView, 0,
                mProjection, 0, viewport, 0,
                ptCursor, 0);
        Vec3 nearPt = new Vec3(ptCursor[0], ptCursor[1], ptCursor[2], ptCursor[3]);
        GLU.gluUnProject(cursorX, cursorY, 1f, mView, 0,
                mProjection, 0, viewport, 0,
                ptCursor, 0);
        Vec3 farPt = new Vec3(ptCursor[0], ptCursor[1], ptCursor[2], ptCursor[3]);

        return Vec3.rayPlaneHitAlt(nearPt, farPt, planePt, planeVecX, planeVecY, hitPoint);
    }

    public void setViewport(int offsetX, int offsetY, int width, int height) {
        viewport[0] = offsetX;
        viewport[1] = offsetY;
        viewport[2] = width;
        viewport[3] = height;
    }
}
