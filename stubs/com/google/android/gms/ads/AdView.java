/*
 * Stand-in for the Google Mobile Ads SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
	}

	public void setAdListener(AdListener listener)
	{
		adListener = listener;
	}

	public void loadAd(AdRequest request)
	{
		AdListener listener = adListener;
		if (listener != null)
		{
			LoadAdError.reportNoFill(listener::onAdFailedToLoad);
		}
	}

	public void destroy()
	{
		adListener = null;
	}
}
