/*
 * Shows one HSV component, or the alpha channel, of a color as a seek bar whose track is painted
 * with a gradient across that component. The component, the shared hsvValues array and the
 * ItemSource must be set before attach, because createViews and the track's constructor read them.
 * A drag goes through applyProgress, which scales the integer progress back to the component's
 * range, writes it to the source and notifies child items. notifyChanged(true) works the other
 * way: it pulls the source value into the bar and rebuilds the gradient. The seek bar and its
 * drawables are created on the first attach, and detach drops the bar and the track.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import androidx.appcompat.widget.AppCompatSeekBar;
import com.seltenex.spectrolizer.MediaHelper;

public class SliderPreference extends BasePreference {

    protected ItemSource valueSource;
    private AppCompatSeekBar seekBar = null;
    private GradientTrackDrawable trackDrawable = null;
    private ThumbDrawable thumbDrawable = null;

    public enum ColorComponent {
        HueComponent(0),
        SaturationComponent(1),
        ValueComponent(2),
        TransparencyComponent(3);

        public final int code;

        ColorComponent(int txt) {
            this.code = txt;
        }
        
    }

    /**
     * HSV triple of the current color; it is read here only to build the track gradients.
     */
    private float[] hsvValues;
    private ColorComponent component;
    
    public SliderPreference(CharSequence label) {
        super(label);
    }

    @Override
    public void detach() {
        // Clearing the views makes the next attach build fresh ones through createViews.
        super.detach();
        seekBar = null;
        trackDrawable = null;
    }

    @Override
    public boolean isAccessoryViewPrimary() {

        return false;
    }

    @Override
    public boolean performLongClick() {

        return false;
    }

    @Override
    public boolean isSubtitlePrimary() {

        return false;
    }

    @Override
    public boolean isSingleLine() {
        return false;
    }

    @Override
    public void notifyChanged(boolean refreshPrevious) {
        // Only an outside refresh moves the bar. Drag-driven changes pass false, so the bar is not
        // reset under the user's finger. trackDrawable is non-null whenever seekBar is, because
        // createViews sets both and detach clears both.
        if (refreshPrevious && seekBar != null) {
            trackDrawable.refresh();
            seekBar.setProgress(getProgress());
        }
        super.notifyChanged(refreshPrevious);
    }

    @Override
    public Drawable getAccessoryIcon() {
        return null;
    }

    /**
     * Clicks on the row are ignored; the seek bar takes the input.
     */
    @Override
	public void performClick() {
    }

    @Override
    public boolean isAccessoryPrimary() {
        return false;
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public View getAccessoryView() {
        return seekBar;
    }

    @Override
    public void attach(ItemHolder holder) {
        super.attach(holder);
        // Views are built only once, and later attaches reuse them until detach clears seekBar.
        if (seekBar == null)
            createViews();
    }
    
    protected void createViews() {
        Context context = listener.getContext();
        thumbDrawable = new ThumbDrawable(context);
        trackDrawable = new GradientTrackDrawable(context);

        seekBar = new AppCompatSeekBar(context);
        // Turns off the gap that the thumb would otherwise cut in the track, so the gradient stays
        // unbroken.
        seekBar.setSplitTrack(false);
        seekBar.setThumb(thumbDrawable);
        seekBar.setProgressDrawable(trackDrawable);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        seekBar.setLayoutParams(params);
        // The range comes from the track so that it matches the component's scale: 3600 for hue,
        // 1000 for saturation and value, and 255 otherwise.
        seekBar.setMax(trackDrawable.maxValue);
        seekBar.setProgress(getProgress());
        seekBar.setOnSeekBarChangeListener(seekListener);
    }

    // Scales the stored component value to the seek bar's integer range
    protected int getProgress() {
        // For example, hue 180.5 gives 1805, saturation 0.25 gives 250 and alpha 128.0 gives 128.
        // The cast truncates, so hue 12.34 gives 123.
        switch (component) {
            case HueComponent:
                return (int) (10 * (Float) valueSource.getValue());
            case SaturationComponent:
                return (int) (1000 * (Float) valueSource.getValue());
            case ValueComponent:
                return (int) (1000 * (Float) valueSource.getValue());
            default:
                return (int) (float) (Float) valueSource.getValue();
        }
    }

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
            // Ignores setProgress calls from code, such as the one in notifyChanged, so they are
            // not written back to the source.
            if (fromUser) {
                applyProgress(progress);
                notifyChanged(false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };

    public void setComponent(ColorComponent valueSource) {
        this.component = valueSource;
    }

    public void setHsvValues(float[] valueSource) {
        this.hsvValues = valueSource;
    }

    public void setValueSource(ItemSource valueSource) {
        this.valueSource = valueSource;
    }

    /**
     * Reverses getProgress, e.g. progress 1805 stores hue 180.5, 250 stores saturation 0.25 and
     * 128 stores alpha 128.0, each as a float.
     */
    protected void applyProgress(int progress) {
        switch (component) {
            case HueComponent:
                valueSource.setValue(progress / 10.0f);
                break;
            case SaturationComponent:
                valueSource.setValue(progress / 1000f);
                break;
            case ValueComponent:
                valueSource.setValue(progress / 1000f);
                break;
            default:
                valueSource.setValue((float) progress);
        }
        // Children are told only after the value is written, so they can recompute from it.
        notifyChildren();
    }

    /**
     * Track that paints the gradient for the chosen component; it is an inner class because it
     * reads the outer slider's component and hsvValues.
     */
    private class GradientTrackDrawable extends Drawable {

        private final RectF bounds = new RectF();
        private final Paint gradientPaint;
        private final int thickness;
        private final float density;
        private Paint checkerPaint;
        public final int maxValue;

        public GradientTrackDrawable(Context context) {
            density = MediaHelper.getDensity(context);
            // Track thickness of 8 dp, e.g. 16 px at a density of 2.0.
            thickness = (int) (8 * density);

            gradientPaint = new Paint();
            // Picks the seek bar's range for the component. The alpha case also builds a
            // checkerboard, so that transparent parts of the gradient show a pattern behind them.
            switch (component) {
                case HueComponent:
                    maxValue = 3600;
                    break;
                case SaturationComponent:
                case ValueComponent:
                    maxValue = 1000;
                    break;
                default:
                    maxValue = 255;
                    // An 8 by 8 black bitmap with white 4 by 4 squares at the top left and bottom
                    // right, tiled in both directions by the shader.
                    Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                    b.eraseColor(Color.BLACK);
                    Canvas canvas = new Canvas(b);
                    Paint p = new Paint();
                    p.setColor(Color.WHITE);
                    canvas.drawRect(0, 0, 4, 4, p);
                    canvas.drawRect(4, 4, 8, 8, p);

                    checkerPaint = new Paint();
                    checkerPaint.setShader(new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                    break;
            }
        }

        /**
         * Called when the colors in hsvValues change; rebuilds the shader and asks for a redraw.
         */
        public void refresh() {
            updateGradient();
            invalidateSelf();
        }

        protected void updateGradient() {
            int[] gradientColors;
            // The gradient spans the current bounds width, so it has to be rebuilt after every
            // bounds change.
            float width = bounds.right - bounds.left;
            switch (component) {
                case HueComponent:
                    // Evenly spaced hue stops that start and end on red, so the position along the
                    // track follows hue from 0 to 360.
                    gradientColors = new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, 0xffff00ff, Color.RED};
                    break;
                case SaturationComponent:
                    // Runs from zero to full saturation at the current hue, with brightness fixed
                    // at 1.
                    gradientColors = new int[]{
                            Color.HSVToColor(new float[]{hsvValues[0], 0, 1}),
                            Color.HSVToColor(new float[]{hsvValues[0], 1, 1})};
                    break;
                case ValueComponent:
                    // Runs from black to full brightness at the current hue and saturation.
                    gradientColors = new int[]{
                            Color.HSVToColor(new float[]{hsvValues[0], hsvValues[1], 0}),
                            Color.HSVToColor(new float[]{hsvValues[0], hsvValues[1], 1})};
                    break;
                default:
                    // The current color, running from fully transparent to fully opaque.
                    gradientColors = new int[]{
                            Color.HSVToColor(0, hsvValues),
                            Color.HSVToColor(255, hsvValues)};
            }
            // A horizontal gradient from x 0 to the width; null positions spread the colors
            // evenly.
            gradientPaint.setShader(new LinearGradient(0, 0, width, 0, gradientColors, null, Shader.TileMode.REPEAT));
        }

        @Override
        public void draw(Canvas canvas) {
            // The checkerboard is drawn first so that the translucent alpha gradient blends over
            // it; checkerPaint is null for the other components.
            if (checkerPaint != null)
                canvas.drawRect(bounds, checkerPaint);
            canvas.drawRect(bounds, gradientPaint);
        }

        @Override
		public int getIntrinsicHeight() {
            return thickness;
        }

        @Override
		public int getIntrinsicWidth() {
            return thickness;
        }

        @Override
		public int getOpacity() {
            // Reported as translucent because the alpha track can contain transparent pixels.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            this.bounds.set(bounds);
            // Takes 2 dp off the top and the bottom, so the painted track is thinner than the
            // bounds the seek bar gives it.
            this.bounds.inset(0, 2 * density);
            updateGradient();
        }

        @Override
		public void setAlpha(int alpha) {

        }

        @Override
		public void setColorFilter(ColorFilter cf) {

        }
    }

    /**
     * Thumb drawn as a hollow white rectangle with a black outline just inside it, so it shows on
     * both light and dark tracks.
     */
    private static class ThumbDrawable extends Drawable {
        private final float density;
        private final int intrinsicHeight;
        private final int intrinsicWidth;
        private final RectF outerBounds = new RectF();
        private final Paint outerPaint;
        private final Paint innerPaint;
        private final RectF innerBounds = new RectF();

        public ThumbDrawable(Context context) {
            density = MediaHelper.getDensity(context);
            // 7 by 24 dp, e.g. 14 by 48 px at a density of 2.0.
            intrinsicWidth = (int) (7 * density);
            intrinsicHeight = (int) (24 * density);
            outerPaint = new Paint();
            outerPaint.setStyle(Paint.Style.STROKE);
            // The white stroke is 1 dp wide and the black stroke 1 px.
            outerPaint.setStrokeWidth(density);
            outerPaint.setColor(Color.WHITE);
            outerPaint.setAntiAlias(true);
            innerPaint = new Paint();
            innerPaint.setStyle(Paint.Style.STROKE);
            innerPaint.setStrokeWidth(1);
            innerPaint.setColor(Color.BLACK);
            innerPaint.setAntiAlias(true);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRect(outerBounds, outerPaint);
            canvas.drawRect(innerBounds, innerPaint);
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicHeight;
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicWidth;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            outerBounds.set(bounds);
            // Insets 2 dp at the sides and 4 dp at the top and bottom, then sets the black
            // rectangle 1 px inside the white one.
            outerBounds.inset(2 * density, 4 * density);
            innerBounds.set(outerBounds);
            innerBounds.inset(1, 1);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }
    }
}
