package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class DrawableIds
{
	public static final int ic_up = R.drawable.ic_up;
	public static final int ic_prev = R.drawable.ic_prev;
	public static final int ic_next = R.drawable.ic_next;
}
