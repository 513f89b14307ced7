/*
 * Stand-in for the myTarget SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.my.target.nativeads;

import android.content.Context;
import android.view.View;
import java.util.List;
import com.my.target.common.models.IAdLoadingError;
import com.my.target.common.models.NoAd;
import com.my.target.nativeads.banners.NativePromoBanner;

public class NativeAd
{
	private final int slotId;
	private int cachePolicy;
	private int adChoicesPlacement;
	private NativeAdListener listener;
	private NativeAdViewBinder registeredBinder;

	public NativeAd(int slotId, Context context)
	{
		this.slotId = slotId;
	}

	public void setCachePolicy(int cachePolicy)
	{
		this.cachePolicy = cachePolicy;
	}

	public void setAdChoicesPlacement(int placement)
	{
		adChoicesPlacement = placement;
	}

	public void setListener(NativeAdListener listener)
	{
		this.listener = listener;
	}

	public void load()
	{
		NativeAdListener target = listener;
		if (target != null)
		{
			NoAd.report(error -> target.onNoAd(error, this));
		}
	}

	public void registerView(NativeAdViewBinder binder, List<View> clickableViews)
	{
		registeredBinder = binder;
	}

	public void unregisterView()
	{
		registeredBinder = null;
	}

	public void handleAdChoicesClick(Context context)
	{
	}

	public interface NativeAdListener
	{
		void onLoad(NativePromoBanner banner, NativeAd ad);

		void onNoAd(IAdLoadingError error, NativeAd ad);

		void onClick(NativeAd ad);

		void onShow(NativeAd ad);

		void onVideoPlay(NativeAd ad);

		void onVideoPause(NativeAd ad);

		void onVideoComplete(NativeAd ad);
	}
}
