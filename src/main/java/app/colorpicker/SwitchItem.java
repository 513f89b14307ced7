/*
 * Shows a switch at the end of a row, bound to a Boolean in an ItemSource. Toggling the switch, by
 * touch or by performClick, runs the listener, which stores the new value, notifies child items
 * and then refreshes this item; notifyChanged pulls the stored value back into the switch when the
 * two differ. The switch exists only between attach and detach, and the source must be set before
 * attach.
 */
package app.colorpicker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

/** ListItem to toggle a boolean value */
public class SwitchItem extends FormattedItem {
    public SwitchItem(CharSequence label) {
        super(label);
    }

    protected ItemSource source;
    protected View view;

    @Override
    public CharSequence getDefaultLabel() {
        return null;
    }

    @Override
    protected String getFormatArgument() {
        // The argument is "true" or "false", so a summary like "On: %1$s" reads "On: true";
        // without setSummary the default null format leaves no subtitle.
        return ((Boolean)source.getValue()).toString();
    }

    @Override
    public boolean isSingleLine() {
        return true;
    }

    protected View createView(){
        SwitchCompat view = new SwitchCompat(
                AppContext.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The state is set before the listener is attached so building the view does not write the
        // value back to the source.
        view.setChecked(getValue());
        view.setOnCheckedChangeListener(listener);
        return view;
    }

    /**
     * Needs an attached view; flipping it fires the change listener, which does the saving.
     */
    @Override
    public void performClick() {
        SwitchCompat view = (SwitchCompat) this.view;
        view.setChecked(!view.isChecked());
    }

    @Override
    public View getAccessoryView() {
        return view;
    }

    protected boolean getValue(){
        return (boolean) source.getValue();
    }

    protected void saveValue(boolean value){
        source.setValue(value);
        notifyChildren();
    }


    protected void onToggle(boolean checked){
        saveValue(checked);
        notifyChanged(true);
    }

    private final CompoundButton.OnCheckedChangeListener listener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onToggle(isChecked);
                }
            };

    @Override
    public void notifyChanged(boolean updateRelatedVisualElements) {
        if (updateRelatedVisualElements && view != null) {
            SwitchCompat view = (SwitchCompat) this.view;
            boolean value = getValue();
            if (view.isChecked() != value)
                view.setChecked(getValue());
        }
        super.notifyChanged(updateRelatedVisualElements);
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

}
