/*
 * Stand-in for the myTarget SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.my.target;

/**
 * Media data of a known size: the base of {@link com.my.target.common.models.ImageData}.
 */
public abstract class s5
{
	public abstract int getWidth();

	public abstract int getHeight();
}
