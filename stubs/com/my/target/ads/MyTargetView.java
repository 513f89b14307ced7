/*
 * Stand-in for the myTarget SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.my.target.ads;

import android.content.Context;
import android.widget.FrameLayout;
import com.my.target.common.models.IAdLoadingError;
import com.my.target.common.models.NoAd;

public class MyTargetView extends FrameLayout
{
	private int slotId;
	private AdSize adSize;
	private MyTargetViewListener listener;

	public MyTargetView(Context context)
	{
		super(context);
	}

	public void setSlotId(int slotId)
	{
		this.slotId = slotId;
	}

	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
	}

	public void setListener(MyTargetViewListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Always answers onNoAd; no ad is requested.
	 */
	public void load()
	{
		MyTargetViewListener target = listener;
		if (target != null)
		{
			NoAd.report(error -> target.onNoAd(error, this));
		}
	}

	public void destroy()
	{
		listener = null;
	}

	public static final class AdSize
	{
		public static final AdSize ADSIZE_300x250 = new AdSize(300, 250);

		public final int width;
		public final int height;

		private AdSize(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
	}

	public interface MyTargetViewListener
	{
		void onLoad(MyTargetView view);

		void onNoAd(IAdLoadingError error, MyTargetView view);

		void onShow(MyTargetView view);

		void onClick(MyTargetView view);
	}
}
