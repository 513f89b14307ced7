/*
 * Looks up a named string for a given object using app resources.
 */
package app.colorpicker;

import android.content.res.Resources;

public interface StringResolver {

	abstract String resolveString(Object object, String name, Resources res);
}
