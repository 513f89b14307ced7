/*
 * Stand-in for the myTarget SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.my.target.common.models;

public class Disclaimer
{
	public String text;
}
