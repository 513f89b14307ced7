/*
 * Gives the raw resource ids of the welcome and trial texts as constants.
 */
package res;

import app.res.R;

public abstract class RawIds
{
	public static final int welcome_basic = R.raw.welcome_basic;
	public static final int welcome_upgraded = R.raw.welcome_upgraded;
	public static final int trial_info = R.raw.trial_info;
}
