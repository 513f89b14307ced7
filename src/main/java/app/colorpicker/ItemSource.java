package app.colorpicker;

/**
 * The value a row shows and changes.
 */
public interface ItemSource<T>
{
	T getValue();

	/**
	 * Does not refresh the row; TextPreference follows it with notifyChildren.
	 */
	void setValue(T value);
}
