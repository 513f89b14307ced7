/*
 * Stand-in for the Google Mobile Ads SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest
{
	public static final int ERROR_CODE_NO_FILL = 3;

	private final Bundle networkExtras;

	private AdRequest(Builder builder)
	{
		networkExtras = builder.networkExtras;
	}

	public Bundle getNetworkExtras()
	{
		return networkExtras;
	}

	public static class Builder
	{
		private final Bundle networkExtras = new Bundle();

		public Builder addNetworkExtras(Bundle extras)
		{
			networkExtras.putAll(extras);
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(this);
		}
	}
}
