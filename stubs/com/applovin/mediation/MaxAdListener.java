/*
 * Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.applovin.mediation;

public interface MaxAdListener
{
	void onAdLoaded(MaxAd ad);

	void onAdLoadFailed(String adUnitId, MaxError error);

	void onAdDisplayed(MaxAd ad);

	void onAdHidden(MaxAd ad);

	void onAdClicked(MaxAd ad);

	void onAdDisplayFailed(MaxAd ad, MaxError error);
}
