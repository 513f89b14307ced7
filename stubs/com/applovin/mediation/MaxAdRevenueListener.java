/*
 * Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.applovin.mediation;

public interface MaxAdRevenueListener
{
	void onAdRevenuePaid(MaxAd ad);
}
