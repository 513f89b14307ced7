/*
 * Knob is a round dwell button drawn with Canvas into a BitmapTexture10 and shown on a
 * FixedFunctionMesh quad placed by modelMatrix. handleTouch takes points in the same space as
 * position; updateTouch turns them into a point relative to the center and a bitmap-pixel point,
 * and drives the press, drag and release hooks. A press within 90% of the radius sets a deadline
 * durationMs ahead. render(), called once per frame, redraws the texture while that deadline runs
 * and calls complete(), which notifies the listener, once it has passed. The constructor, render
 * and dispose issue GLES calls, so they need the thread that holds the GL context.
 */
package app.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * The GLES 1.x twin of the touch circle, used by KnobPanel: a round dwell button drawn with Canvas
 * into a texture. A touch is active while on the knob and released when it moves outside.
 */
public class Knob {
    public interface KnobListener {
        void onChanged(Knob knob);
    }

    public final Vec3 position = new Vec3();
    public final RectF hitBounds = new RectF();
    public final RectF localBounds = new RectF();
    public final RectF bounds;
    public final float radius;
    /**
     * Touch in caller space, the same point relative to the center, and that point in bitmap
     * pixels; all three are null while no touch is active.
     */
    private PointF touchPoint;
    private PointF localPoint;
    private PointF mappedPoint;
    public final float[] modelMatrix = new float[16];
    private KnobListener listener;
    private BitmapTexture10 target;
    private FixedFunctionMesh shape;
    /**
     * Set by invalidate() and cleared by renderToTarget(), so an idle knob redraws only after a
     * change.
     */
    private boolean dirty = true;

    private int alpha = 255;
    private Drawable drawable;
    private boolean enabled = true;

    private final Matrix matrix; // map point in local coordinates to bitmap rect
    private final float[] mapBuffer = new float[2];

    private boolean pressed = false;
    /**
     * Time in SystemClock.elapsedRealtime() milliseconds when the dwell completes; 0 means no
     * dwell is running.
     */
    private long deadline = 0;
    private int durationMs = 2000;

    private final Paint backgroundPaint;
    private final Paint ringPaint;
    private final Paint highlightPaint;
    private final Paint progressPaint;
    private final float strokeWidth;
    private final RectF drawRect = new RectF();

    public Knob(float centerX, float centerY, float centerZ, float radius, int size) {
        this.position.set(centerX, centerY, centerZ);
        // The y axis points up here, so top is centerY + radius and lies above bottom; handleTouch
        // compares y against bottom and top in that order.
        this.hitBounds.set(centerX - radius, centerY + radius, centerX + radius, centerY - radius);
        android.opengl.Matrix.setIdentityM(modelMatrix, 0);
        android.opengl.Matrix.translateM(modelMatrix, 0, centerX, centerY, centerZ);

        this.localBounds.set(-radius, -radius, radius, radius);
        this.bounds = new RectF(0, 0, size, size);
        this.radius = radius;

        // Fits the local square [-radius, radius] to [0, size], then flips y so local +y lands on
        // bitmap row 0. With radius 1 and size 100, local (0, 1) maps to (50, 100), then (50,
        // -100), then (50, 0).
        matrix = new Matrix();
        matrix.setRectToRect(localBounds, bounds, Matrix.ScaleToFit.FILL);
        matrix.postScale(1f, -1f);
        matrix.postTranslate(0f, bounds.height());

        // The quad spans the same local square as matrix and samples the knob's own texture, so
        // the bitmap fills the circle's hit area.
        target = new BitmapTexture10(size, size);
        shape = new FixedFunctionMesh(2, 2, false);
        shape.setLineVertices(-radius, radius, radius, -radius);
        shape.setLinearTexCoords(0f, 0f);
        shape.setTextureId(target.textureId);
        shape.flush();

        // With size 100 the stroke is 5 px, and each inset in drawContent shrinks drawRect by 5 px
        // per side.
        strokeWidth = bounds.width() * 0.05f;
        backgroundPaint = new Paint();
        backgroundPaint.setColor(0x4f000000);

        ringPaint = new Paint();
        ringPaint.setColor(0x4f000000);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);

        highlightPaint = new Paint();
        highlightPaint.setColor(0xffffffff);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setColor(0x6fffffff);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Translates a point from local coordinates to the memory texture coordinates. */
    public void mapPoint(PointF local, PointF mapped) {
        // Reuses mapBuffer so that drag updates allocate nothing.
        mapBuffer[0] = local.x;
        mapBuffer[1] = local.y;
        matrix.mapPoints(mapBuffer);
        mapped.set(mapBuffer[0], mapBuffer[1]);
    }

    protected void notifyListener() {
        if (listener != null)
            listener.onChanged(this);
    }

    protected void onTimeoutChanged() {
        invalidate();
    }

    protected void onPressed() {
        /* for sub classes */
    }

    protected void onReleased() {
        setPressed(false);
    }

    protected void onDragged() {
        updatePressedState();
    }

    protected void startProgress() {
        setDeadline(SystemClock.elapsedRealtime() + durationMs);
    }

    protected void stopProgress() {
        setDeadline(0);
    }

    public void invalidate() {
        dirty = true;
    }

    protected void updatePressedState() {
        // Only the inner 90% of the radius counts as pressed, although hitBounds is the full
        // square. With radius 1, local (0.8, 0.5) is about 0.943 from the center, so it is not
        // pressed.
        setPressed(Math.sqrt(localPoint.x * localPoint.x + localPoint.y * localPoint.y)
                < radius * 0.9);
    }

    protected void updateProgress() {
        // Reached only through a change in setPressed, so leaving the inner circle and coming back
        // restarts the full duration.
        if (pressed)
            startProgress();
        else
            stopProgress();
    }

    protected void drawContent(Canvas canvas) {
        if (drawable != null) {
            drawRect.set(bounds);
            canvas.drawCircle(
                    drawRect.centerX(),
                    drawRect.centerY(),
                    drawRect.width() / 2f, backgroundPaint);
            drawRect.inset(strokeWidth, strokeWidth);
            if (deadline > 0) {
                long remainingMs = deadline - SystemClock.elapsedRealtime();
                // Elapsed time as a fraction of 360 degrees. With durationMs 2000 and 500 ms left,
                // the sweep is 270 and the start is 135, so the wedge grows evenly about 270, the
                // top in Canvas angles.
                float sweepAngle = 360f / durationMs * (durationMs - remainingMs);
                canvas.drawArc(
                        drawRect, 270f - sweepAngle / 2f, sweepAngle, true,
                        progressPaint);
            }
            // Drawn after the wedge so that the white ring covers the wedge's edge; the drawable
            // then sits one more stroke inside.
            canvas.drawCircle(
                    drawRect.centerX(),
                    drawRect.centerY(),
                    drawRect.width() / 2f, highlightPaint);
            drawRect.inset(strokeWidth, strokeWidth);
            drawable.setBounds(
                    (int) drawRect.left, (int) drawRect.top,
                    (int) drawRect.right, (int) drawRect.bottom);
            drawable.draw(canvas);
        } else if (deadline > 0) {
            drawRect.set(bounds);
            canvas.drawCircle(
                    drawRect.centerX(),
                    drawRect.centerY(),
                    drawRect.width() / 2f, backgroundPaint);
            drawRect.inset(strokeWidth, strokeWidth);
            long remainingMs = deadline - SystemClock.elapsedRealtime();
            float sweepAngle = 360f / durationMs * (durationMs - remainingMs);
            canvas.drawArc(
                    drawRect, 270f - sweepAngle / 2f, sweepAngle, true,
                    progressPaint);
            canvas.drawCircle(
                    drawRect.centerX(),
                    drawRect.centerY(),
                    drawRect.width() / 2f, highlightPaint);
            drawRect.inset(strokeWidth, strokeWidth);
        } else {
            // With no drawable and no dwell, the knob shows three concentric rings, each one
            // stroke further in.
            drawRect.set(bounds);
            canvas.drawCircle(
                    drawRect.centerX(),
                    drawRect.centerY(),
                    drawRect.width() / 2f, ringPaint);
            drawRect.inset(strokeWidth, strokeWidth);
            canvas.drawCircle(
                    drawRect.centerX(),
                    drawRect.centerY(),
                    drawRect.width() / 2f, highlightPaint);
            drawRect.inset(strokeWidth, strokeWidth);
            canvas.drawCircle(
                    drawRect.centerX(),
                    drawRect.centerY(),
                    drawRect.width() / 2f, ringPaint);
        }
    }

    public void complete() {
        // The deadline is cleared before the listener runs; pressed stays true, so no new dwell
        // starts until the touch is released and pressed again.
        setDeadline(0);
        notifyListener();
    }

    public boolean handleTouch(PointF pos) {
        // A disabled knob or a point outside the bounds releases any active touch; the edges count
        // as inside.
        if (enabled &&
                pos.x >= hitBounds.left && pos.x <= hitBounds.right &&
                pos.y >= hitBounds.bottom && pos.y <= hitBounds.top) {
            updateTouch(pos);
            return true;
        } else {
            updateTouch(null);
            return false;
        }
    }

    public void renderToTarget() {
        dirty = false;

        // Clears to fully transparent so that pixels outside the drawn circles stay clear after
        // upload.
        target.bitmap.eraseColor(0);

        drawContent(target.canvas);

        target.upload();
    }

    public void dispose() {
        if (target != null) {
            target.release();
            target = null;
        }
        if (shape != null) {
            shape.releaseBuffer();
            shape = null;
        }
    }

    protected void setDeadline(long timeMillis) {
        // Only a real change invalidates, so repeated stopProgress() calls do not force redraws.
        if (deadline != timeMillis) {
            deadline = timeMillis;
            onTimeoutChanged();
        }
    }

    public void setAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            // Copies the alpha byte into all four channels, e.g. 128 gives 0x80808080. Because of
            // the change check, a call with the starting value 255 never reaches setColor.
            shape.setColor(0
                    | (alpha & 0xff)
                    | ((alpha & 0xff) << 8)
                    | ((alpha & 0xff) << 16)
                    | ((alpha & 0xff) << 24)
            );
        }
    }

    public void setDrawable(Drawable drawable) {
        if (this.drawable != drawable) {
            this.drawable = drawable;
            invalidate();
        }
    }

    protected void setPressed(boolean pressed) {
        if (this.pressed != pressed) {
            this.pressed = pressed;
            updateProgress();
        }
    }

    public void setPosition(float centerX, float centerY, float centerZ) {
        this.position.set(centerX, centerY, centerZ);
        this.hitBounds.set(centerX - radius, centerY + radius, centerX + radius, centerY - radius);
        android.opengl.Matrix.setIdentityM(modelMatrix, 0);
        android.opengl.Matrix.translateM(modelMatrix, 0, centerX, centerY, centerZ);
        // Runs the hit test again with the held touch, releasing it if the knob moved away from
        // it.
        if (touchPoint != null)
            handleTouch(touchPoint);
    }

    public void setListener(KnobListener l) {
        this.listener = l;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void updateTouch(PointF pos) {
        if (pos == null) {
            if (touchPoint != null) {
                // onReleased runs while the touch points are still set, and they are cleared
                // afterwards.
                onReleased();
                touchPoint = null;
                localPoint = null;
                mappedPoint = null;
            }
        } else if (touchPoint == null) {
            // A new touch gets fresh points, then onPressed, then onDragged, which makes the first
            // radius check.
            touchPoint = new PointF();
            touchPoint.set(pos);
            localPoint = new PointF();
            localPoint.set(pos.x - position.x, pos.y - position.y);
            mappedPoint = new PointF();
            mapPoint(localPoint, mappedPoint);
            onPressed();
            onDragged();
        } else if (!touchPoint.equals(pos)) {
            touchPoint.set(pos);
            localPoint.set(pos.x - position.x, pos.y - position.y);
            mapPoint(localPoint, mappedPoint);
            onDragged();
        }
    }

    public void render() {

        // While a dwell runs, the texture is redrawn on every call so the wedge animates, and
        // complete() fires on the first call at or after the deadline.
        if (deadline > 0) {
            if (SystemClock.elapsedRealtime() >= deadline)
                complete();
            renderToTarget();
        } else if (dirty)
            renderToTarget();
    }

    public void drawShape() {
        // A disabled knob is neither drawn nor touchable; it keeps its texture and state.
        if (!enabled)
            return;

        shape.drawWithMatrix(modelMatrix);
    }
}
