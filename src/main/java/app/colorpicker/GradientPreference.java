/*
 * Keeps an array of ARGB colour stops in an ItemSource and shows it as a rounded gradient swatch
 * icon in the list row. A click opens a dialog that edits a working copy of the stops. attach
 * builds the swatch from the current stops, notifyChanged and saveColors keep it in step, and
 * detach drops it so the next attach rebuilds it. Inside the dialog, three linked preferences
 * change the stop count, the selected stop and that stop's colour, and a header preview is redrawn
 * after each change. Only the OK button writes the copy back through commitDialog; any other
 * button drops the helper, and the stored array stays as it was.
 */
package app.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import static android.graphics.PixelFormat.TRANSLUCENT;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.res.ColorRes;
import app.res.StringIds;

import java.util.ArrayList;
import java.util.Arrays;

/***
 * Controller logic for color gradient preference
 *
 */
public class GradientPreference extends FormattedItem {
    /**
     * Defaults to true; read by the dialog's color editor through isAlphaEnabled, separate from
     * isSingleLine, which stays false for the gradient row.
     */
    private boolean alphaEnabled = true;

    /**
     * Its value must be an int[] or null, since getColors casts it. It must be set before attach
     * or any click.
     */
    protected ItemSource valueSource; // wrapper for backing model and data hooks

    /**
     * Exists only between attach and detach; every update path checks it for null first.
     */
    private GradientSwatchDrawable swatch;
    /**
     * Non-null from a click until onClick clears it; commitDialog reads the edited stops from it.
     */
    private GradientDialogHelper dialogHelper;

    public GradientPreference(CharSequence title){
        super(title);
    }

    /**
     * Static accessor so the inner dialog's colour binding can read the enclosing instance's flag
     * when it builds the HSV editor.
     */
    static boolean isAlphaEnabled(GradientPreference instance){ return instance.alphaEnabled; }

    protected void createDialogHelper(){
        // Constructing the helper opens the dialog straight away when the listener's context is an
        // AppCompatActivity, starting from the stops held in valueSource at that moment.
        dialogHelper = new GradientDialogHelper(getColors());
    }

    @Override
    public void detach(){
        super.detach();
        // Dropping the swatch forces the next attach to build a fresh one from that holder's
        // context.
        swatch = null;
    }

    @Override
    public boolean isSingleLine(){ return false; }

    @Override
    public void notifyChanged(boolean runnable){
        super.notifyChanged(runnable);

        // Refreshes the icon after the base class has run, so a model changed elsewhere shows up
        // on the swatch.
        if(swatch != null){
            swatch.setColors(getColors());
        }
    }

    @Override
    public Drawable getIcon(){
        // Null until the first attach, and again after detach.
        return swatch;
    }

    @Override
    public void performClick(){
        // Each click builds a new helper, replacing any earlier one.
        createDialogHelper();
    }

    @Override
    public void attach(ItemHolder attachTo){
        super.attach(attachTo);

        // Built once per attachment; the density-scaled sizes are taken from the listener's
        // context, so listener must already hold a context here.
        if(swatch == null){
            Context context = listener.getContext();
            swatch = new GradientSwatchDrawable(context);
            swatch.setColors(getColors());
        }
    }

    @Override
    public CharSequence getDefaultLabel(){
        return null;
    }

    @Override
    protected String getFormatArgument(){
        return null;
    }

    protected int[] getColors(){
        // An unchecked cast: a null value reaches the swatch as no stops and draws transparent.
        return (int[]) valueSource.getValue();
    }

    protected void commitDialog(){
        if(dialogHelper != null) {
            // A null result means the dialog ended with zero stops; it is stored as null.
            int[] results = dialogHelper.getColorsCopy();
            saveColors(results);
            dialogHelper = null;
        }

        // Runs even when there is no helper, so the row and swatch are still refreshed from the
        // model.
        notifyChanged(true);
    }

    protected void discardDialog(){
        // Drops the edited copy; valueSource is untouched, so the stops stay as they were before
        // the click.
        dialogHelper = null;
    }

    public void setAlphaEnabled(boolean b){ alphaEnabled = b; }

    /***
     * Setup an item source as a backing model
     * @param source
     */
    public void setValueSource(ItemSource source){
        valueSource = source;
    }

    protected void saveColors(int[] result){
        // The swatch gets the same array that was just stored; dependent rows are then told
        // through notifyChildren.
        valueSource.setValue(result);
        if(swatch != null){
            swatch.setColors(result);
        }
        notifyChildren();
    }

    /*** Draw a simple colour swatch over a checker board grid */
    private static class GradientSwatchDrawable extends Drawable{
        /**
         * Null or empty draws nothing over the checker board; one stop draws a flat fill; two or
         * more draw a horizontal gradient.
         */
        private int[] colors;
        private final Paint checkerPaint;
        private final Paint colorPaint;
        private final Paint borderPaint;

        /**
         * Float copy of the drawable's bounds, used by the round-rect calls and as the gradient's
         * end points.
         */
        private final RectF bounds = new RectF();
        /**
         * Radius and size both scale with getDensity; for a factor of 2 the corners are 12 and the
         * intrinsic size is 32 by 32.
         */
        private final float radius;
        private final int size;

        /**
         * False means colorPaint must be rebuilt on the next draw; updatePaints sets it true once
         * the paint matches colors and bounds.
         */
        private boolean dirty = false;

        public GradientSwatchDrawable(Context context){
            // A 16-pixel tile, black with white 8 by 8 squares at top left and bottom right,
            // becomes a checker board when tiled.
            int checkSize = 16;

            Bitmap b = Bitmap.createBitmap(checkSize, checkSize, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.BLACK);

            Canvas c = new Canvas(b);
            Paint whiteFill = new Paint();
            whiteFill.setColor(Color.WHITE);

            c.drawRect(0, 0, (float)checkSize /2, (float)checkSize /2, whiteFill); // Top left
            c.drawRect((float)checkSize /2, (float)checkSize /2, (float)checkSize, (float)checkSize, whiteFill); // Bottom right
            checkerPaint = new Paint();
            // REPEAT in both directions lets the one tile fill bounds of any size.
            checkerPaint.setShader(new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

            colorPaint = new Paint();

            borderPaint = new Paint(); // white border
            borderPaint.setStyle(Paint.Style.STROKE);
            // The stroke width is the getDensity value for the context, the same factor that
            // scales radius and size.
            borderPaint.setStrokeWidth(com.seltenex.spectrolizer.MediaHelper.getDensity(context));
            borderPaint.setColor(Color.WHITE);
            borderPaint.setAntiAlias(true);

            radius = com.seltenex.spectrolizer.MediaHelper.getDensity(context) * 6;
            size = (int) (com.seltenex.spectrolizer.MediaHelper.getDensity(context)* 16);
        }

        public void setColors(int[] newColors){
            // The stored reference is kept when the contents match; either way the paint is marked
            // stale and a redraw is requested.
            if(!Arrays.equals(colors, newColors)){
                colors = newColors;
            }

            dirty = false;
            invalidateSelf();
        }

        @Override
        protected void onBoundsChange(Rect bounds){
            // The gradient's end points depend on bounds.left and bounds.right, so a size change
            // marks the paint stale.
            this.bounds.set(bounds);
            dirty = false;
        }

        @Override
        public void setAlpha(int alpha){

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter){

        }

        /**
         * Rebuilds colorPaint only when it is stale, so draw does not allocate a new
         * LinearGradient every frame.
         */
        protected void updatePaints(){
            if(!dirty){
                if(colors != null && colors.length > 0){
                    // LinearGradient needs at least two colours, hence the single-stop branch.
                    // With null positions the stops are spread evenly, so three stops sit at left,
                    // middle and right.
                    if(colors.length > 1) {
                        Shader shader = new LinearGradient(bounds.left, 0, bounds.right, 0,
                                colors, null, Shader.TileMode.REPEAT);

                        colorPaint.setShader(shader);
                        // With a shader set, the paint's colour still supplies the alpha; opaque
                        // black lets the gradient draw at its own alpha.
                        colorPaint.setColor(Color.BLACK);
                    }else{
                        colorPaint.setShader(null);
                        colorPaint.setColor(colors[0]);
                    }
                }else{
                    colorPaint.setShader(null);
                    // With no stops the fill is transparent, so only the checker board and the
                    // border show.
                    colorPaint.setColor(Color.TRANSPARENT);
                }

                dirty = true;
            }
        }

        @Override
        public void draw(Canvas canvas){
            updatePaints();

            // The checker board is drawn first so translucent stops show it through; the border
            // goes on top last.
            canvas.drawRoundRect(bounds, radius, radius, checkerPaint);

            canvas.drawRoundRect(bounds, radius, radius, colorPaint);
            canvas.drawRoundRect(bounds, radius, radius, borderPaint);
        }

        @Override
        public int getOpacity(){
            // The colours may carry alpha and the corners are rounded, so the drawable always
            // reports itself translucent.
            return TRANSLUCENT;
        }

        @Override
        public int getIntrinsicHeight(){
            return size;
        }

        @Override
        public int getIntrinsicWidth(){
            return size;
        }
    }

    /*** Dialog for editing the colour stops of the gradient */
    private class GradientDialogHelper implements DialogInterface.OnClickListener,
            PreferenceHost.DialogListener, PreferenceProvider {

        /**
         * Header view; null until showDialog runs, so notifyChanged skips it before then.
         */
        private GradientPreviewView preview;
        /**
         * Working copy of the stops, edited in place by the bindings; null means zero stops.
         */
        private int[] colors;
        /**
         * The array passed in at construction, handed to the preview once as the reference set.
         */
        private int[] initialColors;

        /**
         * Zero-based index of the stop the colour editor works on. notifyChanged keeps it between
         * 0 and count - 1, or at -1 when there are no stops.
         */
        private int selectedIndex = 0;
        /**
         * The index slider, kept so refreshItem can reset its range after the count changes.
         */
        private SeekBarPreference selectedItem = null;

        private PreferenceHost dialog;

        /**
         * Backs the stop-count slider, whose range is 0 to 12; writing a value resizes the working
         * array through setCount.
         */
        private final PreferenceItem colorsBinding = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources res){
                SeekBarPreference sbp = new SeekBarPreference(res.getString(StringIds.color_count));
                sbp.setRange(0, 12);
                sbp.setStore(this);
                return sbp;
            }

            @Override
            public void setValue(Object o){
                setCountFrom((Integer) o);
            }

            @Override
            public Integer getValue(){
                return getCount();
            }

            public void setCountFrom(Integer value){
                setCount(value);
            }
        };

        /**
         * Backs the stop-index slider, which shows the index one-based: getValue returns
         * selectedIndex + 1 and setIndexFrom subtracts one, so slider value 3 selects colors[2].
         */
        private final PreferenceItem countBinding = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources resources){
                SeekBarPreference sbp = new SeekBarPreference(
                        resources.getString(StringIds.color_index));
                setupCountBinding(sbp);
                sbp.setStore(this);
                return sbp;
            }

            @Override
            public void setValue(Object o){
                setIndexFrom((Integer) o);
            }

            @Override
            public Integer getValue(){
                return selectedIndex + 1;
            }

            public void setIndexFrom(Integer value){
                // Only moves the selection; the working colours and the preview are not touched.
                selectedIndex = value-1;
            }
        };

        /**
         * Backs the HSV editor for the selected stop, which inherits the enclosing preference's
         * alpha flag.
         */
        private final PreferenceItem colorBinding = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources res){
                HsvPreference sbp = new HsvPreference(res.getString(StringIds.selected_color));
                sbp.setAlphaEnabled(isAlphaEnabled(GradientPreference.this));
                sbp.setValueSource(this);
                return sbp;
            }

            @Override
            public void setValue(Object o){
                setColorFrom((Integer) o);
            }

            @Override
            public Integer getValue(){
                // With no stops selectedIndex is -1, so the editor is given 0.
                return colors != null && selectedIndex >= 0 ? colors[selectedIndex] : 0;
            }

            public void setColorFrom(Integer value){
                // Writes into the working copy only when the value differs, then refreshes the
                // preview.
                if (colors != null && selectedIndex >= 0 && colors[selectedIndex] != value) {
                    colors[selectedIndex] = value;
                    notifyChanged();
                }
            }
        };

        public GradientDialogHelper(int[] initial){
            // Nothing is copied and no dialog is shown unless the context is an AppCompatActivity,
            // which showDialog needs for its fragment manager.
            Context context = listener.getContext();

            if(context instanceof AppCompatActivity) {
                // initialColors must be set before showDialog passes it to the preview.
                // setColorsFrom runs before the preview exists, so its notify only clamps the
                // index.
                initialColors = initial;
                setColorsFrom(initial);
                showDialog((AppCompatActivity)context);
            }
        }

        private int getCount(){
            return colors == null ? 0 : colors.length;
        }

        /**
         * Growing pads with zeros, so 3 stops raised to 5 give {c0, c1, c2, 0, 0}, with two
         * transparent stops added. Shrinking truncates from the end, and 0 or less clears the
         * array to null.
         */
        private void setCount(int stops){
            if(getCount() != stops){
                if(stops > 0){
                    if(colors == null){
                        colors = new int[stops];
                    }else {
                        colors = Arrays.copyOf(colors, stops);
                    }
                }else{
                    colors = null;
                }

                // Clamps selectedIndex to the new size and resets the index slider's range.
                notifyChanged();
            }
        }

        private void setupCountBinding(SeekBarPreference s){
            // With no stops the slider is pinned to 0, matching getValue's selectedIndex + 1 for
            // an index of -1; otherwise it runs from 1 to count.
            if(getCount() == 0) {
                s.setRange(0, 0);
            }else{
                s.setRange(1, getCount());
            }

            // Remembers this slider so later count changes can resize its range.
            selectedItem = s;
        }

        private void refreshItem(){
            if(selectedItem != null){
                setupCountBinding(selectedItem);
            }
        }

        @Override
        public void onDismissed(PreferenceHost host, DialogInterface di){
            // Acts only on the host this helper recorded in dialog.
            if(dialog == host){
                discardDialog();
                dialog = null;
            }
        }

        @Override
        public void release(PreferenceHost host){
        }

        @Override
        public DialogContent createContent(PreferenceHost parent){
            android.content.res.Resources res = parent.getContext().getResources();

            ArrayList<Preference> settings = new ArrayList<>();

            // Building the index row here also records its slider for refreshItem, through
            // setupCountBinding.
            Preference colorsPref = colorsBinding.createPreference(res);
            Preference indexPref = countBinding.createPreference(res);
            Preference colorPref = colorBinding.createPreference(res);

            settings.add(colorsPref);
            settings.add(indexPref);
            settings.add(colorPref);

            // Bind the Colors, Index and Color selector settings together
            colorsPref.getChildren().add(indexPref);
            colorsPref.getChildren().add(colorPref);
            indexPref.getChildren().add(colorPref);

            return new DialogContent(getTitle(), settings);
        }

        public int[] getColorsCopy(){
            // Returns a copy, so callers can keep or store the result while editing goes on in
            // colors.
            return colors == null ? null : colors.clone();
        }

        /**
         * Called after every change to the stops: pushes a fresh copy to the preview's bottom
         * half, clamps the selection and resets the index range.
         */
        protected void notifyChanged(){
            if(preview != null){
                preview.setHueColors(getColorsCopy());
            }

            // Example: selectedIndex 4 becomes 1 when the count is cut to 2, and becomes -1 when
            // there are no stops.
            if(selectedIndex >= getCount() || selectedIndex < 0){
                selectedIndex = getCount() -1;
            }

            refreshItem();
        }

        public void setColorsFrom(int[] set){
            // Equal contents skip both the copy and the notify.
            if(!Arrays.equals(colors, set)){
                // A copy, so that edits made in place leave the stored array alone until OK.
                colors = set == null ? null : set.clone();
                notifyChanged();
            }
        }

        /**
         * Dialog header: a title strip, then a checker-backed bar split into a top half and a
         * bottom half, each filled with one set of stops.
         */
        private class GradientPreviewView extends View {
            private String label = "";
            private int[] hueColors; // initial colours, painted in the top half
            private int[] alphaColors; // current colours, painted in the bottom half

            private Paint checkerPaint;
            private Paint hueFillPaint;
            private Paint satFillPaint;
            private Paint labelPaint;
            private Paint dividerPaint;

            private final RectF hueRect = new RectF();
            private final RectF satRect = new RectF();
            private final RectF alphaRect = new RectF();
            private final RectF labelRect = new RectF();

            /**
             * Each flag is false while the paint it guards needs rebuilding: hueDirty guards
             * satFillPaint in updateAlpha, and alphaDirty guards hueFillPaint in updateHue.
             */
            private boolean hueDirty = false;
            private boolean alphaDirty = false;

            public GradientPreviewView(Context context){
                super(context);
                initPaints();
            }

            private void initPaints(){
                // The same checker pattern as the row swatch at twice the tile size, giving
                // 16-pixel squares.
                int iconSize = 32;

                Bitmap b = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                b.eraseColor(Color.BLACK);

                Canvas c = new Canvas(b);
                Paint whiteFill = new Paint();
                whiteFill.setColor(Color.WHITE);

                c.drawRect(0, 0, (float)iconSize /2, (float)iconSize /2, whiteFill); // Top left
                c.drawRect((float)iconSize /2, (float)iconSize /2, (float)iconSize, (float)iconSize, whiteFill); // Bottom right

                checkerPaint = new Paint();
                checkerPaint.setShader(new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

                hueFillPaint = new Paint();
                satFillPaint = new Paint();

                labelPaint = new Paint();
                // Text size and minimum height are raw pixels, not scaled by density.
                labelPaint.setTextSize(40);
                labelPaint.setColor(Color.WHITE);

                dividerPaint = new Paint();
                // Translucent black drawn behind the label strip.
                dividerPaint.setColor(0x40000000);

                setMinimumHeight(192);
            }

            /**
             * Stores into alphaColors, the set drawn in the bottom half; notifyChanged calls this
             * with each fresh copy of the working stops.
             */
            public void setHueColors(int[] colors){
                if(!Arrays.equals(alphaColors, colors)) {
                    alphaColors = colors;
                }

                hueDirty = false;
                invalidate();
            }

            /**
             * Stores into hueColors, the set drawn in the top half; showDialog calls this once
             * with initialColors.
             */
            public void setAlphaColors(int[] colors){
                if(!Arrays.equals(hueColors, colors)){
                    hueColors = colors;
                }

                alphaDirty = false;
                invalidate();
            }

            public void setLabel(String text){
                if(!TextUtils.equals(label, text)){
                    label = text;
                }

                invalidate();
            }

            @Override
            public void draw(Canvas canvas){
                super.draw(canvas);

                // Paints are rebuilt here rather than in the setters, so the layout rectangles are
                // already known when the gradients are built.
                updateHue();
                updateAlpha();

                canvas.drawRect(labelRect, dividerPaint);

                canvas.drawText(label, labelRect.left + 16, labelRect.bottom - 10, labelPaint);

                // The checker board covers both halves, so translucent stops in either half show
                // it.
                canvas.drawRect(alphaRect, checkerPaint);

                canvas.drawRect(hueRect, hueFillPaint);
                canvas.drawRect(satRect, satFillPaint);
            }

            protected void updateAlpha(){
                if(!hueDirty) {
                    if(alphaColors != null && alphaColors.length > 0) {
                        if(alphaColors.length > 1) {
                            // The gradient spans satRect horizontally, with the stops spread
                            // evenly because positions is null.
                            Shader shader = new LinearGradient(satRect.left, 0, satRect.right, 0,
                                    alphaColors, null, Shader.TileMode.REPEAT);

                            satFillPaint.setShader(shader);
                            satFillPaint.setColor(Color.BLACK);
                        }else{
                            satFillPaint.setShader(null);
                            satFillPaint.setColor(colors[0]);
                        }
                    }else{
                        satFillPaint.setShader(null);
                        satFillPaint.setColor(Color.TRANSPARENT);
                    }

                    hueDirty = true;
                }
            }

            protected void updateHue(){
                if(!alphaDirty) {
                    if(hueColors != null && hueColors.length > 0) {
                        if(hueColors.length > 1) {
                            Shader shader = new LinearGradient(hueRect.left, 0, hueRect.right, 0,
                                hueColors, null, Shader.TileMode.REPEAT);

                            hueFillPaint.setShader(shader);
                            hueFillPaint.setColor(Color.BLACK);
                        }else{
                            hueFillPaint.setShader(null);
                            hueFillPaint.setColor(hueColors[0]);
                        }
                    }else{
                        hueFillPaint.setShader(null);
                        hueFillPaint.setColor(Color.TRANSPARENT);
                    }

                    alphaDirty = true;
                }
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom){
                super.onLayout(changed, left, top, right, bottom);
                // The rectangles are rebuilt only when the size or position changed, and the
                // rebuild marks the top-half paint stale because its gradient end points follow
                // hueRect.
                if(changed){
                    // Built in the view's own coordinates; the label strip spans 16 to 64 pixels
                    // down and the bars fill the rest, inset by 16 on every side.
                    labelRect.set(0, 16, right - left, 64);
                    labelRect.inset(16, 0);
                    alphaRect.set(0, 64, right - left, bottom - top);
                    alphaRect.inset(16, 16);

                    // Example at a height of 192: alphaRect spans 80 to 176, so the split falls at
                    // 128 and each half is 48 pixels tall.
                    float sliceHeight = alphaRect.centerY();
                    hueRect.set(alphaRect.left, alphaRect.top, alphaRect.right, sliceHeight);
                    satRect.set(alphaRect.left, sliceHeight, alphaRect.right, alphaRect.bottom);

                    alphaDirty = false;
                }
            }
        }

        public void showDialog(AppCompatActivity activity){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

            // The view is created with the builder's themed context.
            preview = new GradientPreviewView(dialogBuilder.getContext());
            preview.setBackgroundColor(activity.getResources().getColor(ColorRes.preview_background));
            // The reference set goes to the top half and a copy of the working set to the bottom
            // half.
            preview.setAlphaColors(initialColors);
            preview.setHueColors(getColorsCopy());
            preview.setLabel((String)getTitle());

            // Both buttons route to onClick, which commits on OK and discards otherwise.
            dialogBuilder.setPositiveButton(android.R.string.ok, this);
            dialogBuilder.setNegativeButton(android.R.string.cancel, this);

            // This helper is passed in as the PreferenceProvider and is also set as the dialog
            // listener below.
            PreferenceHost host = PreferenceHost.newInstance(this);

            host.setHeaderView(preview);
            host.setStyle(0, 0);
            host.setBuilder(dialogBuilder);
            host.setDialogListener(this);
            // Shown through a fragment transaction under the tag ColorGradient.
            host.show(activity.getSupportFragmentManager().beginTransaction(), "ColorGradient");
        }

        @Override
        public void onClick(DialogInterface di, int button){
            // Any button other than positive drops the edits.
            if(button == DialogInterface.BUTTON_POSITIVE){
                commitDialog();

            }else{
                discardDialog();
            }
        }
    }
}
