/*
 * Publishes three view ids from the generated R class as constants.
 */
package app.ids;

import com.seltenex.spectrolizer.R;

public abstract class ViewIds
{
	public static final int firstId = R.id.first;
	public static final int secondId = R.id.second;
	public static final int thirdId = R.id.third;
}
