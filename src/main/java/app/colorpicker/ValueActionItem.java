/*
 * Action row whose formatted text is read from an ItemSource each time it is formatted, so it
 * follows the source's current value. Its click and long click go to optional ClickAction
 * handlers.
 */
package app.colorpicker;

public class ValueActionItem extends FormattedItem {

    protected ClickAction clickListener;
    protected ClickAction longClickListener;
    protected ItemSource valueSource;

    public ValueActionItem(CharSequence label) {
        super(label);
    }

    public void setValueSource(ItemSource valueSource) {
        this.valueSource = valueSource;
    }

    @Override
    public void performClick() {

        if (clickListener != null)
            clickListener.onClick(this);
    }

    @Override
    public boolean performLongClick() {

        if (longClickListener != null) {
            longClickListener.onClick(this);
            return true;
        }
        return false;
    }

    @Override
    protected String getFormatArgument() {

        // valueSource must be set before formatting, or this throws. A null value gives null
        // rather than an empty string; otherwise the value's toString is used, e.g. an Integer 5
        // gives "5".
        Object value = valueSource.getValue();
        if (value == null) return null;
        return value.toString();
    }

    public void setClickListener(ClickAction clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(ClickAction clickListener) {
        this.longClickListener = clickListener;
    }

}
