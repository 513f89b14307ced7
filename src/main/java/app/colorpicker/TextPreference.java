package app.colorpicker;

import android.graphics.Color;

/**
 * Editable text row whose store holds either a String or an Integer colour; a colour is shown and
 * typed as #AARRGGBB, and text that is no colour yet is not saved.
 */
public class TextPreference extends EditTextPreference
{
	public TextPreference(CharSequence title)
	{
		super(title);
	}

	@Override
	protected String getText()
	{
		Object value = store.getValue();
		if(value instanceof Integer)
		{
			// Keeps leading zeros, so 0x0000FF00 shows as #0000FF00.
			return String.format("#%08X", value);
		}
		return (String)value;
	}

	@Override
	protected void saveText(String value)
	{
		// The stored type decides parsing; a String store takes any text.
		if(!(store.getValue() instanceof Integer))
		{
			super.saveText(value);
			return;
		}
		int color;
		try
		{
			color = Color.parseColor(value.trim());
		}
		catch(IllegalArgumentException e)
		{
			// Unparsable text is dropped and the old colour stays.
			return;
		}
		store.setValue(color);
		notifyChildren();
	}
}
