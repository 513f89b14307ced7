/*
 * Integer preference edited in a dialog holding a NumberPicker over minValue..maxValue, by default
 * -100..100. Picker changes are clamped into that range and kept as a pending value. OK saves the
 * pending value to the store, notifies children and refreshes the row, and Cancel calls an empty
 * hook. With displayedValues set, the picker and subtitle show labels instead of numbers.
 */
package app.colorpicker;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

public class NumberPickerDialogPreference extends DialogItem
{
	private final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface p1, int p2)
		{
			if(p2 == DialogInterface.BUTTON_POSITIVE)
			{
				onPositiveClick();
			}
			else
			{
				onNegativeClick();
			}
		}
		
	};
	private boolean changed = false;
	private String[] displayedValues = null;
	private int maxValue = 100;
	private int minValue = -100;
	/**
	 * Value chosen in the open dialog; it is meaningful only between configureDialog and OK.
	 */
	private int pendingValue;
	protected ItemSource store;
	private final NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener()
	{
		public void onValueChange(NumberPicker p1, int p2, int p3)
		{
			// Clamps into minValue..maxValue, e.g. 150 with the default range becomes 100.
			if(p3 < minValue)
			{
				p3 = minValue;
			}
			
			if(p3 > maxValue)
			{
				p3 = maxValue;
			}
			
			setPendingValue(p3);
		}
	};
	
	public NumberPickerDialogPreference(CharSequence title)
	{
		super(title);
	}
	
	
	/**
	 * The subtitle goes to the second line unless the changed flag is set, which nothing shown sets.
	 */
	@Override
	public boolean isSubtitlePrimary()
	{
		return changed;
	}
	
	@Override
	protected String getFormatArgument()
	{
		if(displayedValues == null)
		{
			return ((Integer)store.getValue()).toString();
		}
		
		// With displayed values set, the stored integer minus the minimum is used as an array index.
		return displayedValues[((Integer)store.getValue()).intValue() - minValue];
	}
	
	protected int getPendingValue()
	{
		return pendingValue;
	}
	
	protected int getStoredValue()
	{
		return ((Integer)store.getValue()).intValue();
	}
	
	protected void onNegativeClick()
	{
	}
	
	protected void onPositiveClick()
	{
		saveValue(getPendingValue());
		notifyChanged(true);
		
		return;
	}
	
	protected void setPendingValue(int value)
	{
		pendingValue = value;
	}
	
	@Override
	protected void configureDialog(AlertDialog.Builder builder)
	{
		// Uses the holder's context, so the row must be attached when the dialog is configured.
		NumberPicker numberPicker = new NumberPicker(listener.getContext());
		
		numberPicker.setOnValueChangedListener(valueChangeListener);
		numberPicker.setMaxValue(maxValue);
		numberPicker.setMinValue(minValue);
		// The labels array needs one entry per value, max - min + 1, e.g. 201 for the default
		// -100..100; this matches the index getFormatArgument uses.
		numberPicker.setDisplayedValues(displayedValues);
		numberPicker.setValue(getStoredValue());
		// setValue does not call the listener, so the pending value starts from the stored one.
		setPendingValue(getStoredValue());
		builder.setView(numberPicker);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		
		return;
	}
	
	public void setDisplayedValues(String[] displayedValues)
	{
		// The check compares array references, not contents.
		if(this.displayedValues != displayedValues)
		{
			this.displayedValues = displayedValues;
		}
	}
	
	public void setMaxValue(int maxValue)
	{
		if(this.maxValue != maxValue)
		{
			this.maxValue = maxValue;
		}
	}
	
	public void setMinValue(int minValue)
	{
		if(this.minValue != minValue)
		{
			this.minValue = minValue;
		}
	}
	
	/**
	 * Sets min before max; the stored value is not clamped to the new range.
	 */
	public void setRange(int min, int max)
	{
		setMinValue(min);
		setMaxValue(max);
	}
	
	public void setStore(ItemSource store)
	{
		this.store = store;
	}
	
	protected void saveValue(int value)
	{
		store.setValue(value);
		notifyChildren();
	}
	
}
