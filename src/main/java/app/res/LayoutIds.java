package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class LayoutIds
{
	public static final int item_list = R.layout.item_list;
	public static final int item_single = R.layout.item_single;
	public static final int item_dual = R.layout.item_dual;
	public static final int normal = R.layout.widget_normal;
	public static final int compact = R.layout.widget_compact;
	public static final int tall = R.layout.widget_tall;
	public static final int large = R.layout.widget_large;
	public static final int wide = R.layout.widget_wide;
	public static final int activity_mrec = R.layout.activity_mrec;
	public static final int admob_nativead_medium = R.layout.admob_nativead_medium;
	public static final int admob_nativead_small = R.layout.admob_nativead_small;
	public static final int applovin_nativead_medium = R.layout.applovin_nativead_medium;
	public static final int applovin_nativead_small = R.layout.applovin_nativead_small;
	public static final int mytarget_nativeplatform_medium = R.layout.mytarget_nativeplatform_medium;
	public static final int mytarget_nativeplatform_small = R.layout.mytarget_nativeplatform_small;
	public static final int nativebanner1 = R.layout.nativebanner1;
	public static final int nativebanner2 = R.layout.nativebanner2;
	public static final int presentationLayout = R.layout.presentation_layout;
	public static final int fragment_player = R.layout.fragment_player;
}
