package app.colorpicker;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

/**
 * One row of a page. ItemAdapter binds it into the item_single layout when isSingleLine, else into
 * item_dual, whose second line holds the subtitle and accessory view that are not primary.
 */
public interface Preference
{
	List getChildren();

	void notifyChanged(boolean updated);

	void notifyChildren();

	Drawable getIcon();

	CharSequence getTitle();

	CharSequence getSubtitle();

	Drawable getAccessoryIcon();

	View getAccessoryView();

	boolean isSingleLine();

	/**
	 * A part that is not primary goes to the second line of item_dual.
	 */
	boolean isSubtitlePrimary();

	boolean isAccessoryPrimary();

	boolean isAccessoryViewPrimary();

	void attach(ItemHolder holder);

	void detach();

	void performClick();

	/**
	 * Returns whether the long click was consumed.
	 */
	boolean performLongClick();
}
