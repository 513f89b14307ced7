package app.colorpicker;

import android.content.res.Resources;

/**
 * Turns a row's value and its plain text into the text shown.
 */
public interface ValueFormatter
{
	/**
	 * Gets the raw value and its plain text, and returns the text shown.
	 */
	String format(Object value, String text, Resources res);
}
