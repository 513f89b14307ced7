/*
 * Stand-in for the myTarget SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.my.target.common.models;

/**
 * The error every load of this stand-in ends with.
 */
public final class NoAd implements IAdLoadingError
{
	public static final int NO_AD = 1000;

	/**
	 * Runs the listener's no-ad call on the main thread.
	 */
	public static void report(java.util.function.Consumer<IAdLoadingError> onNoAd)
	{
		new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> onNoAd.accept(new NoAd()));
	}

	@Override
	public int getCode()
	{
		return NO_AD;
	}

	@Override
	public String getMessage()
	{
		return "No ad";
	}
}
