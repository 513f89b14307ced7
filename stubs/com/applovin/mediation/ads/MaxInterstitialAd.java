/*
 * Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.NoFill;

public class MaxInterstitialAd
{
	private final String adUnitId;
	private MaxAdListener listener;

	public MaxInterstitialAd(String adUnitId, Activity activity)
	{
		this.adUnitId = adUnitId;
	}

	public void setListener(MaxAdListener listener)
	{
		this.listener = listener;
	}

	public void setRevenueListener(MaxAdRevenueListener listener)
	{
	}

	public void loadAd()
	{
		NoFill.report(adUnitId, listener);
	}

	/**
	 * Empty here, whereas the SDK shows a loaded ad.
	 */
	public void showAd(Activity activity)
	{
	}

	public void destroy()
	{
		listener = null;
	}
}
