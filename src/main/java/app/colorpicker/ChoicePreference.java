/*
 * Single-choice dialog preference. configureDialog seeds the selected index from the store's
 * Integer and shows the entries as a single-choice list. Tapping an item only records it as the
 * selected index. The OK button then saves that index to the store, notifies children and
 * refreshes the row, while Cancel calls an empty hook and leaves the store unchanged.
 * getFormatArgument turns the stored index into the entry text, optionally passed through a
 * ValueFormatter.
 */
package app.colorpicker;

import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;

public class ChoicePreference extends DialogItem
{
	/**
	 * Handles both dialog buttons: BUTTON_POSITIVE saves the selection, and any other button goes
	 * to onNegativeClick.
	 */
	private final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialogInterface, int which)
		{
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				onPositiveClick();
			}
			else
			{
				onNegativeClick();
			}
			
			return;
		}
		
	};
	protected CharSequence[] entries;
	private String emptyText;
	protected ValueFormatter formatter;
	/**
	 * Receives item taps from the single-choice list; which is the tapped item's position, and it
	 * is kept until OK is pressed.
	 */
	private final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialogInterface, int which)
		{
			setSelectedIndex(which);
			
			return;
		}
	};
	private int selectedIndex;
	protected ItemSource store;
	
	public ChoicePreference(CharSequence title)
	{
		super(title);
	}
	
	protected String getFormatArgument()
	{
		int index = getStoredIndex();
		if(formatter == null)
		{
			// An index outside entries, e.g. 5 with three entries, falls back to emptyText, or to
			// the raw stored number when emptyText is null.
			if((entries == null) || (index < 0) || (index >= entries.length))
			{
				if(emptyText != null)
				{
					return emptyText;
				}

				return ((Integer)store.getValue()).toString();
			}

			return (String)entries[index];
		}
		else
		{
			Resources res = listener.getContext()
					.getResources();

			if((entries == null) || (index < 0) || (index >= entries.length))
			{
				if(emptyText != null)
				{
					return formatter.format(index, emptyText, res);
				}

				return formatter.format(index, ((Integer)store.getValue()).toString(), res);
			}

			return formatter.format(index, (String)entries[index], res);
		}
	}
	
	protected int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	protected int getStoredIndex()
	{
		return ((Integer)store.getValue()).intValue();
	}
	
	protected void onNegativeClick()
	{
	}
	
	protected void onPositiveClick()
	{
		saveValue(getSelectedIndex());
		notifyChanged(true);
		
		return;
	}
	
	protected void configureDialog(AlertDialog.Builder builder)
	{
		int index = getStoredIndex();
		
		setSelectedIndex(index);
		builder.setSingleChoiceItems(entries, index, positiveListener);
		builder.setPositiveButton(android.R.string.ok, negativeListener);
		builder.setNegativeButton(android.R.string.cancel, negativeListener);
		
		return;
	}
	
	public void setEntries(CharSequence[] entries)
	{
		this.entries = entries;
	}

	public void setFormatter(ValueFormatter choiceFormatter)
	{
		formatter = choiceFormatter;
	}
	
	protected void setSelectedIndex(int selectedIndex)
	{
		this.selectedIndex = selectedIndex;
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
