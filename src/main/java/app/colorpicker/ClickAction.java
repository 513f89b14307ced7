package app.colorpicker;

/**
 * What a row does when it is clicked or long-clicked.
 */
public interface ClickAction
{
	/**
	 * Receives the row itself, so one action can serve several rows.
	 */
	void onClick(Preference item);
}
