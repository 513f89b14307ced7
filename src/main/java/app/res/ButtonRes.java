/*
 * Holds the borderlessButtonStyle theme attribute ID from R as STYLE.
 */
package app.res;

public abstract class ButtonRes
{
	public static final int STYLE = R.attr.borderlessButtonStyle;
}
