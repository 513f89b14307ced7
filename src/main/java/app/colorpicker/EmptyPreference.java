package app.colorpicker;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Placeholder row that shows only its title on a single line: it has no accessory icon, subtitle or
 * accessory view, and clicks do nothing.
 */
public class EmptyPreference extends BasePreference
{
	public EmptyPreference(CharSequence title)
	{
		super(title);
	}
	
	public Drawable getAccessoryIcon()
	{
		return null;
	}
	
	public void performClick()
	{
	}
	
	public View getAccessoryView()
	{
		return null;
	}
	
	public String getSubtitle()
	{
		return null;
	}
	
	public boolean isAccessoryViewPrimary()
	{
		return false;
	}
	
	public boolean performLongClick()
	{
		return false;
	}
	
	public boolean isSubtitlePrimary()
	{
		return false;
	}
	
	public boolean isAccessoryPrimary()
	{
		return false;
	}
	
	public boolean isSingleLine()
	{
		return true;
	}
	
}
