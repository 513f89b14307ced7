/*
 * Stand-in for the myTarget SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.my.target.nativeads;

import android.view.View;
import android.view.ViewGroup;
import com.my.target.nativeads.views.IconAdView;
import com.my.target.nativeads.views.MediaAdView;
import com.my.target.nativeads.views.PromoCardRecyclerView;

public interface NativeAdViewBinder
{
	ViewGroup getRootAdView();

	PromoCardRecyclerView getPromoCardRecyclerView();

	IconAdView getIconView();

	MediaAdView getMediaAdView();

	View getTitleView();

	View getDescriptionView();

	View getAdvertisingView();

	View getAgeRestrictionView();

	View getCtaView();

	View getAdChoicesView();

	View getDisclaimerView();

	View getDomainOrCategoryView();

	View getVotesView();

	View getStarsRatingView();
}
