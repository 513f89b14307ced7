/*
 * Shows a list of drawables in a dialog and stores the chosen position as an Integer through an
 * ItemSource. When the dialog is built, the current position is read from the selector, and a
 * DrawableAdapter shows each drawable as a padded ImageView. Tapping a row records its index with
 * setIndex, then onConfirm writes it to the selector, notifies child items and reports the change.
 * The cancel button reaches onCancel, which does nothing. setDrawables and setSelector must be
 * called before the icon, the label argument or the dialog is requested.
 */
package app.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import androidx.appcompat.app.AlertDialog;
import com.seltenex.spectrolizer.MediaHelper;

public class DrawableChoicePreference extends DialogItem {

    /**
     * Holds the chosen position; its value is cast to Integer, so it must hold one.
     */
    protected ItemSource selector;
    /**
     * The dialog's choices; the stored position indexes this array, so it must lie between 0 and
     * length minus 1.
     */
    protected Drawable[] drawables;
    private DrawableAdapter adapter;
    /**
     * Index picked in the dialog, kept until onConfirm writes it to the selector.
     */
    private int selectedIndex;

    public DrawableChoicePreference(CharSequence label) {
        super(label);
    }

    public void setDrawables(Drawable[] drawables) {
        this.drawables = drawables;
    }

    public void setSelector(ItemSource selector) {
        this.selector = selector;
    }

    /**
     * The value is written before notifyChildren so that dependent items read the new choice.
     */
    protected void applySelection(int index) {
        selector.setValue(index);
        notifyChildren();
    }

    @Override
    public boolean isSingleLine() {
        return true;
    }

    @Override
    public Drawable getAccessoryIcon() {
        // Shows the drawable at the stored position, e.g. value 2 shows drawables[2]; a value
        // outside the array throws.
        return drawables[getSelectedPosition()];
    }

    @Override
    public CharSequence getDefaultLabel() {
        return "";
    }

    @Override
    protected String getFormatArgument() {
        // The stored Integer as decimal text, e.g. 3 becomes "3".
        return ((Integer) selector.getValue()).toString();
    }

    @Override
    protected void configureDialog(AlertDialog.Builder builder) {
        // Seeds the pending index with the stored value so that it matches the current choice
        // before any tap.
        setIndex(getSelectedPosition());
        adapter = new DrawableAdapter(listener.getContext(), drawables);
        // Each row becomes a choice whose click confirms at once, so no OK button is added.
        builder.setAdapter(adapter, itemClickListener);
        builder.setNegativeButton(android.R.string.cancel, cancelClickListener);
    }

    protected int getIndex() {
        return selectedIndex;
    }

    protected int getSelectedPosition() {
        return (Integer) selector.getValue();
    }


    /**
     * Applies the pending index, then reports the change with refreshPrevious set.
     */
    protected void onConfirm() {
        applySelection(getIndex());
        notifyChanged(true);
    }

    protected void onCancel() {
    }

    private final DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
        // which is the tapped row's position, and it matches the index into drawables because the
        // adapter's items and ids follow array order.
        public void onClick(DialogInterface di, int which) {
            setIndex(which);
            onConfirm();
        }
    };

    protected void setIndex(int index) {
        selectedIndex = index;
    }

    private final DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface di, int which) {
            // Only a positive-button click confirms; any other button goes to onCancel.
            if (which == DialogInterface.BUTTON_POSITIVE) {

                onConfirm();
            } else {
                onCancel();
            }
        }
    };

    /**
     * Adapter that shows one drawable per row, with items and ids taken from array positions.
     */
    protected static class DrawableAdapter extends BaseAdapter {

        final Drawable[] drawables;
        private final int padding;

        public DrawableAdapter(Context context, Drawable[] drawables) {
            // Padding of 8 dp in pixels, e.g. a density of 2.0 gives 16 px.
            padding = (int) (8f * MediaHelper.getDensity(context));
            this.drawables = drawables;
        }

        @Override
        public int getCount() {
            return drawables.length;
        }

        @Override
        public Object getItem(int position) {
            return drawables[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView imageView;
            // Reuses a recycled ImageView when one is passed in. Padding, image and scale type are
            // set in both cases, because a recycled view may still hold another row's state.
            if (convertView instanceof ImageView)
                imageView = (ImageView) convertView;
            else
                imageView = new ImageView(parent.getContext());
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setImageDrawable((Drawable) getItem(position));
            // FIT_XY stretches the drawable to fill the padded area and ignores its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return imageView;
        }
    }
}
