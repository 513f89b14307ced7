/*
 * Stand-in for the myTarget SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.my.target.ads;

import android.app.Activity;
import android.content.Context;
import com.my.target.common.models.IAdLoadingError;
import com.my.target.common.models.NoAd;

public class RewardedAd
{
	private final int slotId;
	private RewardedAdListener listener;

	public RewardedAd(int slotId, Context context)
	{
		this.slotId = slotId;
	}

	public void setListener(RewardedAdListener listener)
	{
		this.listener = listener;
	}

	public void load()
	{
		RewardedAdListener target = listener;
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

	public interface RewardedAdListener
	{
		void onLoad(RewardedAd ad);

		void onNoAd(IAdLoadingError error, RewardedAd ad);

		void onClick(RewardedAd ad);

		void onDismiss(RewardedAd ad);

		void onDisplay(RewardedAd ad);

		void onReward(Reward reward, RewardedAd ad);

		void onFailedToShow(RewardedAd ad);
	}
}
