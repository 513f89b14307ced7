/*
 * Multi-choice dialog preference whose store holds a boolean array with one flag per entry.
 * configureDialog clones the stored array into a working copy that item checks change. OK saves
 * that copy to the store and refreshes, while Cancel calls an empty hook and leaves the store
 * untouched. The subtitle argument joins the names of checked entries with commas.
 */
package app.colorpicker;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

public class MultiChoiceDialogPreference extends DialogItem
{
	/**
	 * Working copy for the open dialog; null until configureDialog runs.
	 */
	private boolean[] checkedStates;
	protected CharSequence[] entries;
	private final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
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
	protected String emptyText;
	private final DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener()
	{
		public void onClick(DialogInterface dialogInterface, int which, boolean isChecked)
		{
			onItemChecked(which, isChecked);
			
			return;
		}
		
	};
	protected ItemSource store;
	
	public MultiChoiceDialogPreference(CharSequence title)
	{
		super(title);
	}
	
	protected boolean[] getCheckedStates()
	{
		return checkedStates;
	}
	
	public String getEmptyText()
	{
		return emptyText;
	}
	
	protected String getEntry(int index)
	{
		// Indexes past the entries, or no entries at all, fall back to the index itself, e.g. "3".
		if((entries == null) || (index < 0) || (index >= entries.length))
		{
			return String.valueOf(index);
		}
		
		return (String)entries[index];
	}
	
	protected String getFormatArgument()
	{
		boolean[] states = getStoredStates();
		StringBuilder s = new StringBuilder();
		
		// index always equals i. Example: states {true, false, true} with entries {Red, Green,
		// Blue} give "Red, Blue".
		for(int i = 0, count = states.length, index = 0; i < count; ++i, ++index)
		{
			if(states[i])
			{
				if(s.length() > 0)
				{
					s.append(", ");
				}
				
				s.append(getEntry(index));
			}
			
		}
		
		String result = s.toString();
		
		// When no flag is checked the result is an empty string, which is replaced by emptyText;
		// emptyText may itself be null.
		return TextUtils.isEmpty(result) ? getEmptyText() : result;
	}
	
	protected boolean[] getStoredStates()
	{
		return (boolean[])store.getValue();
	}
	
	protected void onItemChecked(int which, boolean isChecked)
	{
		checkedStates[which] = isChecked;
	}
	
	protected void onNegativeClick()
	{
	}
	
	protected void onPositiveClick()
	{
		saveValues(getCheckedStates());
		notifyChanged(true);
	}
	
	protected void saveValues(boolean[] values)
	{
		store.setValue(values);
		notifyChildren();
	}
	
	protected void configureDialog(AlertDialog.Builder builder)
	{
		// Cloning keeps the stored array unchanged until OK. The builder gets the same copy, so
		// its checks and checkedStates start in step.
		boolean[] values = getStoredStates().clone();
		
		setCheckedStates(values);
		builder.setMultiChoiceItems(entries, values, multiChoiceListener);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		
		return;
	}
	
	protected void setCheckedStates(boolean[] checkedStates)
	{
		this.checkedStates = checkedStates;
	}
	
	public void setEmptyText(String emptyText)
	{
		this.emptyText = emptyText;
	}
	
	public void setEntries(CharSequence[] entries)
	{
		this.entries = entries;
	}
	
	public void setStore(ItemSource store)
	{
		this.store = store;
	}
	
}
