package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class StringIds
{
	public static final int hue = R.string.hue;
	public static final int saturation = R.string.saturation;
	public static final int hsv_value = R.string.hsv_value;
	public static final int transparency = R.string.transparency;
	public static final int color_picker = R.string.color_picker;
	public static final int alpha = R.string.alpha;
	public static final int red = R.string.red;
	public static final int green = R.string.green;
	public static final int blue = R.string.blue;
	public static final int color_value = R.string.color_value;
	public static final int color_count = R.string.color_count;
	public static final int color_index = R.string.color_index;
	public static final int selected_color = R.string.selected_color;
}
