/*
 * Text preference whose accessory is a single-line edit field, created when the row is first
 * attached. Every keystroke writes the whole text to the store, notifies children and refreshes
 * the subtitle without touching the field. A refresh with updated set to true instead copies the
 * stored String into the field.
 */
package app.colorpicker;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextPreference extends FormattedItem
{
	protected View editView;
	protected ItemSource store;
	private final TextWatcher textWatcher = new TextWatcher()
	{
		public void onTextChanged(CharSequence str, int start, int before, int count)
		{
			onTextChanged2(str.toString());
		}
    
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		public void afterTextChanged(Editable text)
		{
		}
		
	};
	
	public EditTextPreference(CharSequence title)
	{
		super(title);
	}
	
	public void detach()
	{
		super.detach();
		editView = null;
	}
	
	public boolean isAccessoryViewPrimary()
	{
		return false;
	}
	
	public void notifyChanged(boolean updated)
	{
		// Only updated refreshes push text into the field. setText fires the watcher, which saves
		// and calls notifyChanged(false), so this branch does not re-enter.
		if((updated) && (editView != null))
		{
			((AppCompatEditText)editView).setText(getText());
		}
		
		super.notifyChanged(updated);
	}
	
	public View getAccessoryView()
	{
		return editView;
	}
	
	public void attach(ItemHolder listener)
	{
		super.attach(listener);
		if(editView == null)
		{
			editView = createEditView();
		}
	}
	
	@Override
	public CharSequence getDefaultLabel()
	{
		return null;
	}
	
	protected String getFormatArgument()
	{
		return getText();
	}
	
	protected View createEditView()
	{
		// Needs an attached holder for its context, which attach provides by calling super first.
		AppCompatEditText editText = new AppCompatEditText(listener.getContext());
		
		editText.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
		editText.setText(getText());
		editText.setSingleLine(true);
		editText.setImeOptions(6);
		editText.addTextChangedListener(textWatcher);
		
		return editText;
	}
	
	protected String getText()
	{
		return (String)store.getValue();
	}
	
	protected void onTextChanged2(String value)
	{
		saveText(value);
		notifyChanged(false);
	}
	
	public void setStore(ItemSource store)
	{
		this.store = store;
	}
	
	protected void saveText(String value)
	{
		store.setValue(value);
		notifyChildren();
	}
	
}
