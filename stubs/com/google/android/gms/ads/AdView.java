/*
 * Stand-in for the Google Mobile Ads SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill,
 * unless a test sets AdView.fill: then a banner load shows a plain placeholder ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;

	/** Set only by a test: a banner load fills with a placeholder (a solid view with the word "Ad"). */
	public static boolean fill;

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

	/**
	 * Shows only a placeholder, when a test sets fill, and otherwise fails with no fill. No ad is
	 * ever requested.
	 */
	public void loadAd(AdRequest request)
	{
		AdListener listener = adListener;
		if (listener != null && fill)
		{
			android.widget.TextView ad = new android.widget.TextView(getContext());
			ad.setText("Ad");
			ad.setBackgroundColor(0xFF3F51B5);
			ad.setTextColor(0xFFFFFFFF);
			addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			new android.os.Handler(android.os.Looper.getMainLooper()).post(listener::onAdLoaded);
		}
		else if (listener != null)
		{
			LoadAdError.reportNoFill(listener::onAdFailedToLoad);
		}
	}

	public void destroy()
	{
		adListener = null;
	}
}
