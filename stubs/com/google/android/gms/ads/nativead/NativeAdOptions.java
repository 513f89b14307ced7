/*
 * Stand-in for the Google Mobile Ads SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions
{
	public static final int ADCHOICES_TOP_RIGHT = 1;

	private final int adChoicesPlacement;

	private NativeAdOptions(Builder builder)
	{
		adChoicesPlacement = builder.adChoicesPlacement;
	}

	public int getAdChoicesPlacement()
	{
		return adChoicesPlacement;
	}

	public static final class Builder
	{
		private int adChoicesPlacement = ADCHOICES_TOP_RIGHT;

		public Builder setAdChoicesPlacement(int placement)
		{
			adChoicesPlacement = placement;
			return this;
		}

		public NativeAdOptions build()
		{
			return new NativeAdOptions(this);
		}
	}
}
