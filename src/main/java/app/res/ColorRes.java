package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class ColorRes
{
	public static final int preview_background = R.color.preview_background;
	public static final int BUTTON_BACKGROUND = R.color.dialog_button_background;
	public static final int layoutBackground = R.color.layout_background;
}
