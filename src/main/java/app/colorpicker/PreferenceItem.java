/*
 * An item source that can also build its Preference from app resources.
 */
package app.colorpicker;

import android.content.res.Resources;

public interface PreferenceItem<T> extends ItemSource<T> {

	abstract Preference createPreference(Resources resources);
	
}
