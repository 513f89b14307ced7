/*
 * Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings
{
	private boolean muted;

	public void setMuted(boolean muted)
	{
		this.muted = muted;
	}

	public boolean isMuted()
	{
		return muted;
	}
}
