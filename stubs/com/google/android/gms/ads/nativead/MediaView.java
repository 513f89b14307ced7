/*
 * Stand-in for the Google Mobile Ads SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.google.android.gms.ads.MediaContent;

public class MediaView extends FrameLayout
{
	private MediaContent mediaContent;
	private ImageView.ScaleType scaleType;

	public MediaView(Context context)
	{
		super(context);
	}

	public MediaView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setImageScaleType(ImageView.ScaleType scaleType)
	{
		this.scaleType = scaleType;
	}

	/**
	 * Only stored: nothing is drawn, unlike the real view.
	 */
	public void setMediaContent(MediaContent mediaContent)
	{
		this.mediaContent = mediaContent;
	}
}
