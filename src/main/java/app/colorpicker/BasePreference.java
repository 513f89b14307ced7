/*
 * Base preference model that holds a title, an optional icon and a list of dependent preferences,
 * and links to an ItemHolder while bound. attach sets the holder and detach clears it.
 * notifyChanged asks the holder to refresh the subtitle only while one is attached. notifyChildren
 * pushes a delayed change to every preference in the children list.
 */
package app.colorpicker;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BasePreference implements Preference
{
	protected ItemHolder listener;
	private final List children = new ArrayList();
	private Drawable icon;
	private int iconRes;
	private CharSequence title;
	
	public BasePreference(CharSequence title)
	{
		super();
		
		this.title = title;
	}
	
	public BasePreference(Drawable icon, CharSequence title)
	{
		super();
		
		this.icon = icon;
		this.title = title;
	}
	
	public void attach(ItemHolder listener)
	{
		this.listener = listener;
	}
	
	public void detach()
	{
		listener = null;
	}
	
	public List getChildren()
	{
		return children;
	}
	
	public Drawable getIcon()
	{
		// A resource icon is read through the holder's context once the row is bound, which
		// attaches the holder before it asks for the icon.
		if(icon == null && iconRes != 0 && listener != null)
		{
			icon = listener.getContext().getDrawable(iconRes);
		}
		return icon;
	}

	public void setIconResource(int res)
	{
		iconRes = res;
		// Clearing the cached drawable makes the next getIcon load the new resource.
		icon = null;
	}
	
	public CharSequence getTitle()
	{
		return title;
	}
	
	public void notifyChanged(boolean delayed)
	{
		if(listener != null)
		{
			listener.updateSubtitle();
		}
	}
	
	public void notifyChildren()
	{
		Iterator i = children.iterator();
		
		while(i.hasNext())
		{
			((Preference)i.next()).notifyChanged(true);
		}
	}
	
}
