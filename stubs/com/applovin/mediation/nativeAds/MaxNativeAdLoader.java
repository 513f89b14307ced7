/*
 * Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.NoFill;

public class MaxNativeAdLoader
{
	private final String adUnitId;
	private final Map<String, Object> extras = new HashMap<>();
	private MaxNativeAdListener listener;

	public MaxNativeAdLoader(String adUnitId, Context context)
	{
		this.adUnitId = adUnitId;
	}

	public void setLocalExtraParameter(String key, Object value)
	{
		extras.put(key, value);
	}

	public void setNativeAdListener(MaxNativeAdListener listener)
	{
		this.listener = listener;
	}

	public void setRevenueListener(MaxAdRevenueListener listener)
	{
	}

	/**
	 * Unlike the AppLovin SDK, no request is made: a set listener is told of a NoFill failure on
	 * the main thread.
	 */
	public void loadAd()
	{
		MaxNativeAdListener target = listener;
		if (target != null)
		{
			new Handler(Looper.getMainLooper()).post(() -> target.onNativeAdLoadFailed(adUnitId, new NoFill()));
		}
	}

	public boolean render(MaxNativeAdView view, MaxAd ad)
	{
		return false;
	}

	public void destroy(MaxAd ad)
	{
	}
}
