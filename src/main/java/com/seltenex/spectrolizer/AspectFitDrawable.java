/*
 * Wraps another drawable and passes drawing, alpha, color filter and opacity straight to it. On
 * each bounds change it gives the wrapped drawable a rectangle that keeps the drawable's own
 * intrinsic aspect ratio, as large as fits in the new bounds and centred there.
 */
package com.seltenex.spectrolizer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class AspectFitDrawable extends Drawable {

    private final Drawable delegate;

    public AspectFitDrawable(Drawable delegate) {
        this.delegate = delegate;
    }

    @Override
    public void draw(Canvas canvas) {
        delegate.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        delegate.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        delegate.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return delegate.getOpacity();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // A copy: setting the delegate's own Rect back on it would not tell it that it changed.
        Rect dest =  delegate.copyBounds();
        float intrinsicWidth = delegate.getIntrinsicWidth();
        float intrinsicHeight = delegate.getIntrinsicHeight();
        float dAspect = intrinsicWidth / intrinsicHeight;

        int width = bounds.width();
        int height = bounds.height();
        float vAspect = (float) width / (float) height;

        // A drawable wider than the bounds fills the width and is centred vertically; otherwise it
        // fills the height and is centred horizontally. Example: intrinsic 200x100 (aspect 2.0) in
        // bounds 0,0,300,300 gives newHeight 150 and top 75, so the wrapped drawable gets
        // 0,75,300,225.
        if (dAspect>vAspect) {
            int newHeight = (int)(width/dAspect);
            int vPadding = (bounds.height() - newHeight)/2 + bounds.top;
            dest.set(bounds.left, vPadding, bounds.right, vPadding+newHeight);
        }else{
            int newWidth = (int)(height*dAspect);
            int hPadding = (bounds.width() - newWidth)/2 + bounds.left;
            dest.set(hPadding, bounds.top, hPadding+newWidth, bounds.bottom);
        }
        delegate.setBounds(dest);
    }

}
