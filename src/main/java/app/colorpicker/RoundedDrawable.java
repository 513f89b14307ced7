/*
 * Paints a rounded swatch of one fill color over a checkerboard with a thin white outline, sized
 * in density-scaled units, so colors that may be translucent can be shown. The constructor
 * prepares all paints and sizes once; onBoundsChange copies the bounds that draw uses, and
 * setFillColor is the only way to change what it shows.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.seltenex.spectrolizer.MediaHelper;

public class RoundedDrawable extends Drawable {

    private final Paint basePaint;
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final int size;
    private final float radius;
    private final RectF bounds =new RectF();

    public RoundedDrawable(Context c) {
        // 16×16 black tile with white 8-pixel squares in two opposite corners, repeated to give a
        // checkerboard of 8-pixel cells.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        Canvas canvas=new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(0,0,8,8,paint);
        canvas.drawRect(8,8,16,16,paint);
        basePaint =new Paint();
        basePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        fillPaint =new Paint();
        strokePaint =new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(MediaHelper.getDensity(c));
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        // If getDensity returns 2, the stroke is 2 pixels wide, the corner radius 12 pixels and
        // the intrinsic size 64×64.
        radius= 6 * MediaHelper.getDensity(c);
        size= (int) (32 * MediaHelper.getDensity(c));
    }

    public void setFillColor(int fillColor) {
        if(fillPaint.getColor()!= fillColor) {
            fillPaint.setColor(fillColor);
            invalidateSelf();
        }
    }

    /**
     * Three passes over the same rounded rectangle: checkerboard, fill color over it, then the
     * white outline on top.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawRoundRect(bounds, radius, radius, basePaint);
        canvas.drawRoundRect(bounds, radius, radius, fillPaint);
        canvas.drawRoundRect(bounds, radius, radius, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    /**
     * TRANSLUCENT tells callers the drawable may have see-through pixels.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        this.bounds.set(bounds);
    }
}
