/*
 * Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Inflates the binder's layout into itself, so that its views can be found.
 */
public class MaxNativeAdView extends FrameLayout
{
	public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context)
	{
		super(context);
		LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
	}
}
