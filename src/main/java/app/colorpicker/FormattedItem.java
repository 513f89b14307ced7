/*
 * Base for list items whose subtitle is a format string filled with one value from
 * getFormatArgument, with defaults for a row that has no accessory and ignores clicks and long
 * clicks. The format starts as getDefaultLabel, which subclasses may override, and setSummary
 * replaces it; setHighlighted moves the summary into the primary subtitle.
 */
package app.colorpicker;

import android.graphics.drawable.Drawable;
import android.view.View;

/** Item whose label is a format string filled with a value */
public abstract class FormattedItem extends BasePreference {
    public FormattedItem(CharSequence label) {
        super(label);
    }

    private static final CharSequence defaultFormat = "%1$s";

    public FormattedItem(Drawable icon, CharSequence label) {
        super(icon, label);
    }

    /**
     * Set in a field initializer, so an override of getDefaultLabel runs before the subclass's own
     * fields are initialized.
     */
    protected CharSequence label = getDefaultLabel();

    protected abstract String getFormatArgument();

    @Override
    public CharSequence getSubtitle() {
        if (label == null) {
            return null;
        }
        // The label is cast to String, so it must be one; for example the format "Time: %1$s" with
        // argument "[ Set ]" gives "Time: [ Set ]".
        return String.format((String)label,getFormatArgument());
    }

    public CharSequence getDefaultLabel() {
        return defaultFormat;
    }

    /**
     * A highlighted item shows its summary in the primary subtitle view instead of the secondary
     * one.
     */
    private boolean highlighted;

    public void setHighlighted(boolean value) {
        highlighted = value;
    }

    @Override
    public boolean isSubtitlePrimary() {
        return highlighted;
    }

    @Override
    public Drawable getAccessoryIcon() {
        return null;
    }

    @Override
    public boolean isAccessoryPrimary() {
        return false;
    }

    @Override
    public View getAccessoryView() {
        return null;
    }

    @Override
    public void performClick() {
    }

    @Override
    public boolean isSingleLine() {
        return false;
    }

    public void setSummary(CharSequence label) {
        this.label = label;
    }

    @Override
    public boolean performLongClick() {
        return false;
    }

    @Override
    public boolean isAccessoryViewPrimary() {
        return false;
    }

}
