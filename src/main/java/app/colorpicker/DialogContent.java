/*
 * Value object handed to a dialog host: a title and the list of preference rows to show, plus an
 * optional icon and a MenuCallback set after construction.
 */
package app.colorpicker;

import android.graphics.drawable.Drawable;

import java.util.List;

public class DialogContent
{
	private MenuCallback listener = null;
	public final CharSequence title;
	private Drawable icon;
	public final List items;
	public final Drawable emptyIcon = null;
	
	public DialogContent(CharSequence title, List items)
	{
		super();
		
		this.title = title;
		this.items = items;
	}
	
	public Drawable getIcon()
	{
		return icon;
	}
	
	public MenuCallback getListener()
	{
		return listener;
	}
	
	public void setIcon(Drawable icon)
	{
		this.icon = icon;
	}
	
	public void setListener(MenuCallback listener)
	{
		this.listener = listener;
	}
	
}
