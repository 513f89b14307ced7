/*
 * Stand-in for the Google Mobile Ads SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader
{
	private final AdListener adListener;

	private AdLoader(Builder builder)
	{
		adListener = builder.adListener;
	}

	/**
	 * Ignores the request and always fails with no fill; the real loader requests an ad.
	 */
	public void loadAd(AdRequest request)
	{
		if (adListener != null)
		{
			LoadAdError.reportNoFill(adListener::onAdFailedToLoad);
		}
	}

	public static class Builder
	{
		private AdListener adListener;

		public Builder(Context context, String adUnitId)
		{
		}

		public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener)
		{
			return this;
		}

		public Builder withAdListener(AdListener listener)
		{
			adListener = listener;
			return this;
		}

		public Builder withNativeAdOptions(NativeAdOptions options)
		{
			return this;
		}

		public AdLoader build()
		{
			return new AdLoader(this);
		}
	}
}
