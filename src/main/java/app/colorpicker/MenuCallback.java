package app.colorpicker;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Options menu of a page shown as a full-screen fragment.
 */
public interface MenuCallback
{
	void onCreateMenu(Menu menu, MenuInflater inflater);

	void onPrepareMenu(Menu menu);

	/**
	 * Returns true when the item was handled here.
	 */
	boolean onMenuItemSelected(MenuItem item);
}
