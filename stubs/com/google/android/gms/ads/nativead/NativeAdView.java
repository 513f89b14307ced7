/*
 * Stand-in for the Google Mobile Ads SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout
{
	private NativeAd nativeAd;

	public NativeAdView(Context context)
	{
		super(context);
	}

	public NativeAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * These setters ignore the view; the real ad view registers it for the ad.
	 */
	public void setMediaView(MediaView view)
	{
	}

	public void setIconView(View view)
	{
	}

	public void setHeadlineView(View view)
	{
	}

	public void setBodyView(View view)
	{
	}

	public void setStarRatingView(View view)
	{
	}

	public void setCallToActionView(View view)
	{
	}

	public void setStoreView(View view)
	{
	}

	public void setAdvertiserView(View view)
	{
	}

	public void setNativeAd(NativeAd nativeAd)
	{
		this.nativeAd = nativeAd;
	}

	public void destroy()
	{
		nativeAd = null;
	}
}
