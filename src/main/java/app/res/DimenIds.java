/*
 * Maps Java names to dimension resource IDs in R, mostly sizes for thumbnails, icons and header
 * images.
 */
package app.res;

public abstract class DimenIds
{
	public static final int thumbnailSize = R.dimen.thumbnail_size;
	public static final int ICON_SIZE = R.dimen.radio_icon_size;
	public static final int header_image_size = R.dimen.library_header_image_size;
	public static final int icon_bg_size = R.dimen.icon_bg_size;
	public static final int b = R.dimen.lists_preset_thumb_size;
}
