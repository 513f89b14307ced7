package app.colorpicker;

import android.content.res.Resources;

/**
 * Preferences built from this source get their resources from the caller.
 */
public interface PreferenceItem extends ItemSource {

	abstract Preference createItem(Resources resources);
	
}
