package app.colorpicker;

import android.content.Context;

import com.seltenex.spectrolizer.AppManager;

/**
 * The themed activity context that rows build their dialogs and views with.
 */
public final class AppContext
{
	private AppContext()
	{
	}

	public static Context getContext()
	{
		// Looked up on every call; nothing is stored here.
		return AppManager.getMainActivity();
	}
}
