/*
 * Stand-in for the Google Mobile Ads SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd
{
	/**
	 * Ignores its arguments and always fails with no fill; nothing is requested.
	 */
	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback)
	{
		LoadAdError.reportNoFill(callback::onAdFailedToLoad);
	}

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract void show(Activity activity);
}
