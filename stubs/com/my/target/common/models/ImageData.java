/*
 * Stand-in for the myTarget SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.my.target.common.models;

import android.graphics.Bitmap;
import com.my.target.s5;

public class ImageData extends s5
{
	private final Bitmap bitmap;

	public ImageData(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	@Override
	public int getWidth()
	{
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	@Override
	public int getHeight()
	{
		return bitmap == null ? 0 : bitmap.getHeight();
	}
}
