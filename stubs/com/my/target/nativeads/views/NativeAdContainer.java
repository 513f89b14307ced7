/*
 * Stand-in for the myTarget SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.my.target.nativeads.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdContainer extends FrameLayout
{
	public NativeAdContainer(Context context)
	{
		super(context);
	}

	public NativeAdContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
