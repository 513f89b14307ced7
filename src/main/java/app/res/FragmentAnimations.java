/*
 * Holds the fragment transition animations: enter and exit for forward steps, popEnter and popExit
 * for going back.
 */
package app.res;

public abstract class FragmentAnimations
{
	public static final int enter = R.anim.fragment_enter;
	public static final int exit = R.anim.fragment_exit;
	public static final int popEnter = R.anim.fragment_pop_enter;
	public static final int popExit = R.anim.fragment_pop_exit;
}
