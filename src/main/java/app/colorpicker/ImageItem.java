/*
 * Shows a bitmap from an ItemSource as the row's full-width accessory view, over a background
 * tint. The ImageView is built on attach from the source's current value and dropped on detach, so
 * the source and tint must be set before attach to take effect.
 */
package app.colorpicker;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** ListItem showing an image returned by an ItemSource */
public class ImageItem extends FormattedItem {
    public ImageItem(CharSequence label) {
        super(label);
    }

    protected ItemSource source;
    protected View view;
    private int tint= Color.TRANSPARENT;

    /**
     * With no default format the row has no subtitle unless setSummary supplies one.
     */
    @Override
    public CharSequence getDefaultLabel() {
        return null;
    }

    @Override
    protected String getFormatArgument() {
        return null;
    }

    @Override
    public boolean isSingleLine() {
        return false;
    }

    @Override
    public View getAccessoryView() {
        return view;
    }

    protected View createView(){
        ImageView view = new ImageView(AppContext.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // With adjustViewBounds the wrapped height follows the bitmap's aspect ratio instead of
        // its raw pixel height.
        view.setAdjustViewBounds(true);
        view.setBackgroundColor(tint);
        view.setImageBitmap((Bitmap) source.getValue());
        return view;
    }

    @Override
    public void attach(ItemHolder holder) {
        super.attach(holder);
        if (view ==null)
            view=createView();
    }

    @Override
    public void detach() {
        super.detach();
        view=null;
    }

    public void setSource(ItemSource source){
        this.source=source;
    }

    public void setTint(int color){
        if(tint!=color) {
            tint = color;
        }
    }
}
