/*
 * Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk
{
	private static AppLovinSdk instance;
	private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

	/**
	 * A single instance serves every context. Unlike the real SDK, it is never initialised and
	 * reaches no server.
	 */
	public static synchronized AppLovinSdk getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new AppLovinSdk();
		}
		return instance;
	}

	public AppLovinSdkSettings getSettings()
	{
		return settings;
	}

	/**
	 * Does nothing here; the real SDK opens its mediation debugger.
	 */
	public void showMediationDebugger()
	{
	}
}
