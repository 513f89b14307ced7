/*
 * Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.applovin.mediation;

public final class MaxAdFormat
{
	/**
	 * Only MREC is defined here, while the SDK defines more formats.
	 */
	public static final MaxAdFormat MREC = new MaxAdFormat("MREC");

	private final String label;

	private MaxAdFormat(String label)
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}
}
