/*
 * Aliases the R.attr ids of the accent and secondary theme colours.
 */
package app.resources;

import app.res.R;

public abstract class ThemeAttr
{
	public static final int accentColor = R.attr.colorAccent;
	public static final int secondaryColor = R.attr.colorSecondary;
}
