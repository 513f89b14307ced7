/*
 * Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.applovin.mediation;

import android.os.Handler;
import android.os.Looper;

/**
 * The error every load of this stand-in ends with, told on the main thread.
 */
public final class NoFill implements MaxError
{
	public static final int NO_FILL = 204;

	public static void report(String adUnitId, MaxAdListener listener)
	{
		if (listener != null)
		{
			new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoadFailed(adUnitId, new NoFill()));
		}
	}

	@Override
	public int getCode()
	{
		return NO_FILL;
	}

	@Override
	public String getMessage()
	{
		return "No fill";
	}
}
