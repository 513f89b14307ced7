package app.colorpicker;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Placeholder row that shows only its title: it is visible but never selectable, enabled or
 * interactive, and has no thumbnail, summary or anchor view.
 */
public class EmptyPreference extends BasePreference
{
	public EmptyPreference(CharSequence title)
	{
		super(title);
	}
	
	public Drawable getThumbnail()
	{
		return null;
	}
	
	public void onPrepare()
	{
	}
	
	public View getAnchorView ()
	{
		return null;
	}
	
	public String getSummary()
	{
		return null;
	}
	
	public boolean isSelectable()
	{
		return false;
	}
	
	public boolean isAvailable()
	{
		return false;
	}
	
	public boolean isEnabled()
	{
		return false;
	}
	
	public boolean isInteractive()
	{
		return false;
	}
	
	public boolean isVisible()
	{
		return true;
	}
	
}
