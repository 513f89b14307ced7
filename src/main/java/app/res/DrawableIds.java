package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class DrawableIds
{
	public static final int notificationIcon = R.drawable.notification_icon;
}
