package app.colorpicker;

/**
 * A page: PreferenceHost asks it for its content when the view is bound, and releases it with the
 * view.
 */
public interface PreferenceProvider
{
	DialogContent createContent(PreferenceHost host);

	/**
	 * Pairs with createContent for the same host when its view goes.
	 */
	void release(PreferenceHost host);
}
