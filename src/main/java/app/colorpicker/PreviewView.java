/*
 * Draws a color comparison: a strip with a caption above a checkerboard box whose left and right
 * halves are painted with two colors, so translucent colors let the pattern show through. onLayout
 * computes the rectangles that draw reads, and each color setter invalidates only when the color
 * actually changes.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;

public class PreviewView extends View {

    private Paint backgroundPaint;
    private Paint leftPaint;
    private Paint rightPaint;
    private final RectF leftRect = new RectF();
    private final RectF rightRect = new RectF();
    private final RectF contentRect = new RectF();
    private final RectF frameRect = new RectF();
    private String text="";
    private Paint textPaint;
    private Paint shaderPaint;

    public PreviewView(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Builds a 32×32 black bitmap with white squares in its top-left and bottom-right quarters;
     * repeated as a shader it forms a checkerboard of 16-pixel cells.
     */
    private void initPaints(){
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        Canvas canvas=new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(0,0,16,16,paint);
        canvas.drawRect(16,16,32,32,paint);
        shaderPaint =new Paint();
        shaderPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        leftPaint =new Paint();
        rightPaint =new Paint();
        textPaint=new Paint();
        textPaint.setTextSize(40);
        textPaint.setColor(Color.WHITE);
        backgroundPaint=new Paint();
        backgroundPaint.setColor(0x40000000);
        // A 192-pixel minimum leaves the content box at least 96 pixels high: 192 minus the 64
        // pixels above it minus its two 16-pixel insets.
        int size = 192;
        setMinimumHeight(size);
    }

    public void setRightColor(int rightColor) {
        if(rightPaint.getColor()!=rightColor) {
            rightPaint.setColor(rightColor);
            invalidate();
        }
    }

    public void setLeftColor(int leftColor) {
        if(leftPaint.getColor()!=leftColor) {
            leftPaint.setColor(leftColor);
            invalidate();
        }
    }

    /**
     * Redraws on every call, even when the text is unchanged.
     */
    public void setText(String text) {
        if(!TextUtils.equals(this.text, text)){
            this.text=text;
        }
        invalidate();
    }

    /**
     * The checkerboard goes down before the two color halves so they cover it; the caption
     * baseline sits 10 pixels above the strip's bottom and 16 pixels in from its left.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawRect(frameRect, backgroundPaint);
        canvas.drawText(text, frameRect.left+16, frameRect.bottom-10,
                textPaint);
        canvas.drawRect(contentRect, shaderPaint);
        canvas.drawRect(leftRect, leftPaint);
        canvas.drawRect(rightRect, rightPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed){
            // These rectangles use the view's own coordinates, taking only the size from the
            // layout arguments, which are in parent coordinates.
            frameRect.set(0, 16, right-left, 16+48);
            frameRect.inset(16, 0);
            contentRect.set(0, 16+48, right-left, bottom-top);
            contentRect.inset(16, 16);
            // Example for a 400×192 view: frame is (16,16)-(384,64), content is (16,80)-(384,176),
            // and the halves meet at x 200.
            float middle = contentRect.centerX();
            leftRect.set(contentRect.left, contentRect.top, middle, contentRect.bottom);
            rightRect.set(middle, contentRect.top, contentRect.right, contentRect.bottom);
        }
    }
}
