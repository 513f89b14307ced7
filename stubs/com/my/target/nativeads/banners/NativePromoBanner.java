/*
 * Stand-in for the myTarget SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.my.target.nativeads.banners;

import com.my.target.common.models.Disclaimer;
import com.my.target.common.models.ImageData;

public abstract class NativePromoBanner
{
	public abstract Disclaimer getDisclaimerInfo();

	public abstract String getAdvertisingLabel();

	public abstract String getAgeRestrictions();

	public abstract String getTitle();

	public abstract String getDescription();

	public abstract String getCtaText();

	public abstract String getDomain();

	public abstract String getNavigationType();

	public abstract float getRating();

	public abstract int getVotes();

	public abstract ImageData getImage();

	public abstract boolean hasVideo();
}
