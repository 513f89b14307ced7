/*
 * Stand-in for the myTarget SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.my.target.ads;

import android.app.Activity;
import android.content.Context;
import com.my.target.common.models.IAdLoadingError;
import com.my.target.common.models.NoAd;

public class InterstitialAd
{
	private final int slotId;
	private InterstitialAdListener listener;

	public InterstitialAd(int slotId, Context context)
	{
		this.slotId = slotId;
	}

	public void setListener(InterstitialAdListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Always answers onNoAd; no ad is requested.
	 */
	public void load()
	{
		InterstitialAdListener target = listener;
		if (target != null)
		{
			NoAd.report(error -> target.onNoAd(error, this));
		}
	}

	public void show(Activity activity)
	{
	}

	public void destroy()
	{
		listener = null;
	}

	public interface InterstitialAdListener
	{
		void onLoad(InterstitialAd ad);

		void onNoAd(IAdLoadingError error, InterstitialAd ad);

		void onClick(InterstitialAd ad);

		void onDismiss(InterstitialAd ad);

		void onDisplay(InterstitialAd ad);

		void onVideoCompleted(InterstitialAd ad);

		void onFailedToShow(InterstitialAd ad);
	}
}
