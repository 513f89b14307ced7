/*
 * Preference that opens a plain item list. Tapping an item saves its position to the store at
 * once, notifies children and refreshes the row, with no OK button; Cancel calls an empty hook.
 * The dialog title shows the current choice in brackets, built from the same text as the subtitle
 * argument.
 */
package app.colorpicker;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class ListDialogPreference extends DialogItem
{
	private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface p1, int p2)
		{
			onNegativeClick();
		}
		
	};
	protected CharSequence[] entries;
	private String emptyText;
	private final DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface p1, int which)
		{
			onItemSelected(which);
		}
		
	};
	protected ItemSource store;
	
	public ListDialogPreference(CharSequence title)
	{
		super(title);
	}
	
	protected String getFormatArgument()
	{
		int index = getStoredIndex();
		
		// Without entries the raw number is shown. With entries, an out-of-range index such as -1
		// shows emptyText if set, else the number.
		if(entries == null)
		{
			return ((Integer)store.getValue()).toString();
		}
		
		if((index >= 0) && (index < entries.length))
		{
			return (String)entries[index];
		}
		
		if(emptyText != null)
		{
			return emptyText;
		}
		
		return ((Integer)store.getValue()).toString();
	}
	
	protected int getStoredIndex()
	{
		return ((Integer)store.getValue()).intValue();
	}
	
	protected void onItemSelected(int which)
	{
		saveValue(which);
		notifyChanged(true);
	}
	
	protected void onNegativeClick()
	{
	}
	
	protected void configureDialog(AlertDialog.Builder builder)
	{
		// Example: title Mode and stored index 1 with entries {A, B} give "Mode: [B]".
		builder.setTitle(getTitle() + ": [" + getFormatArgument() + "]");
		builder.setItems(entries, itemClickListener);
		builder.setNegativeButton(android.R.string.cancel, cancelListener);
		
		return;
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
	
	protected void saveValue(int value)
	{
		store.setValue(value);
		notifyChildren();
	}
	
}
