/*
 * Binds a Boolean in an ItemSource to a SwitchCompat shown as the row's accessory view. A change
 * from the user, by touching the switch or through performClick, goes through the check listener
 * to onCheckedChange. That method writes the model, notifies child items, then calls
 * notifyChanged, which pushes the model back to the switch when they differ. attach creates the
 * switch once and detach drops it.
 */
package app.colorpicker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class SwitchPreference extends FormattedItem {
    /**
     * Its value must be a non-null Boolean, since getChecked unboxes it and getFormatArgument
     * calls toString on it.
     */
    protected ItemSource valueSource;
    protected View toggleView;

    private final CompoundButton.OnCheckedChangeListener checkListener
            = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton view, boolean checked){
            onCheckedChange(checked);
        }
    };

    public SwitchPreference(CharSequence title){
        super(title);
    }

    @Override
    public void detach(){
        super.detach();
        toggleView = null;
    }

    @Override
    public boolean isSingleLine(){ return true; }

    @Override
    public void notifyChanged(boolean runnable){
        // Only a runnable notify touches the view, and the switch is set only when it disagrees
        // with the model, so the listener is not re-entered for the value it just wrote.
        if (runnable && toggleView != null) {
            SwitchCompat toggleBox = (SwitchCompat) toggleView;
            boolean checked = getChecked();

            if (toggleBox.isChecked() != checked) {
                toggleBox.setChecked(getChecked());
            }
        }

        super.notifyChanged(runnable);
    }

    @Override
    public boolean isAccessoryViewPrimary(){ return true; }

    @Override
    public View getAccessoryView(){
        return toggleView;
    }

    @Override
    public void performClick(){
        // Needs attach to have run, since toggleView is cast and used directly; the flip fires
        // checkListener and so saves the new state.
        SwitchCompat toggleBox = (SwitchCompat) toggleView;
        toggleBox.setChecked(!toggleBox.isChecked());
    }

    @Override
    public void attach(ItemHolder attachTo){
        super.attach(attachTo);
        if(toggleView == null){
            toggleView = createSwitch();
        }
    }

    @Override
    public CharSequence getDefaultLabel(){
        return null;
    }

    @Override
    protected String getFormatArgument(){
        return ((Boolean) valueSource.getValue()).toString();
    }

    protected View createSwitch(){
        SwitchCompat toggleBox = new SwitchCompat(listener.getContext());
        toggleBox.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The starting state is set before the listener is attached, so building the switch does
        // not write the model.
        toggleBox.setChecked(getChecked());
        toggleBox.setOnCheckedChangeListener(checkListener);
        return toggleBox;
    }

    protected boolean getChecked(){
        return (Boolean) valueSource.getValue();
    }

    protected void onCheckedChange(boolean checked){
        setChecked(checked);
        notifyChanged(true);
    }

    public void setValueSource(ItemSource valueSource){
        this.valueSource = valueSource;
    }

    protected void setChecked(boolean checked){
        valueSource.setValue(checked);
        notifyChildren();
    }
}
