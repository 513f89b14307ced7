package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class LayoutIds
{
	public static final int item_list = R.layout.item_list;
	public static final int item_single = R.layout.item_single;
	public static final int item_dual = R.layout.item_dual;
	public static final int presentationLayout = R.layout.presentation_layout;
	public static final int fragment_player = R.layout.fragment_player;
	public static final int layout_player = R.layout.layout_player;
}
