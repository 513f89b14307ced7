/*
 * Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.applovin.mediation.nativeAds;

public abstract class MaxNativeAd
{
	public abstract String getTitle();

	public abstract String getBody();

	public abstract String getAdvertiser();

	public abstract String getCallToAction();

	public abstract Double getStarRating();

	public abstract MaxNativeAdImage getMainImage();

	public abstract float getMediaContentAspectRatio();

	public static class MaxNativeAdImage
	{
	}
}
