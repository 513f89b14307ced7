/*
 * Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.NoFill;

public class MaxAdView extends FrameLayout
{
	private final String adUnitId;
	private MaxAdViewAdListener listener;

	public MaxAdView(String adUnitId, MaxAdFormat format, Context context)
	{
		super(context);
		this.adUnitId = adUnitId;
	}

	public void setListener(MaxAdViewAdListener listener)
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

	public void destroy()
	{
		listener = null;
	}
}
