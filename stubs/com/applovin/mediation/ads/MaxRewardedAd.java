/*
 * Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.NoFill;

public class MaxRewardedAd
{
	private final String adUnitId;
	private MaxRewardedAdListener listener;

	private MaxRewardedAd(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public static MaxRewardedAd getInstance(String adUnitId, Activity activity)
	{
		return new MaxRewardedAd(adUnitId);
	}

	public void setListener(MaxRewardedAdListener listener)
	{
		this.listener = listener;
	}

	public void setRevenueListener(MaxAdRevenueListener listener)
	{
	}

	/**
	 * Posts no fill, whereas the SDK requests an ad.
	 */
	public void loadAd()
	{
		NoFill.report(adUnitId, listener);
	}

	public void showAd(Activity activity)
	{
	}

	public void destroy()
	{
		listener = null;
	}
}
