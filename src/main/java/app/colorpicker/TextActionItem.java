/*
 * Action row whose formatted text comes from a plain string set with setText2. Its click and long
 * click are passed to optional ClickAction handlers, and a long click counts as handled only when
 * a handler exists.
 */
package app.colorpicker;

import android.graphics.drawable.Drawable;

public class TextActionItem extends FormattedItem {

    protected ClickAction clickListener;
    protected ClickAction longClickListener;

    private String text;

    public TextActionItem(CharSequence label) {
        super(label);
    }

    public TextActionItem(Drawable icon, CharSequence label) {
        super(icon, label);
    }

    @Override
    public void performClick() {

        if (clickListener != null)
            clickListener.onClick(this);
    }

    @Override
    public boolean performLongClick() {

        // Returns true only when a handler ran, so without one the caller sees the long click as
        // unhandled.
        if (longClickListener != null) {
            longClickListener.onClick(this);
            return true;
        }
        return false;
    }

    @Override
    protected String getFormatArgument() {

        // A missing text is shown as an empty string
        if (text == null)
            return "";
        return text;

    }

    public void setClickListener(ClickAction clickListener) {
        this.clickListener = clickListener;
    }


    public void setLongClickListener(ClickAction clickListener) {
        this.longClickListener = clickListener;
    }

    public void setText2(String text) {
        this.text = text;
    }

}
