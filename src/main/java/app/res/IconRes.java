package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class IconRes
{
	public static final int ic_info = R.drawable.presets_ic_info;
}
