package app.colorpicker;

import android.content.Context;

/**
 * The row view a preference is attached to.
 */
public interface ItemHolder
{
	/**
	 * Context of the row view, used for building dialogs and views.
	 */
	Context getContext();

	/** Shows the preference's current subtitle again. */
	void updateSubtitle();
}
