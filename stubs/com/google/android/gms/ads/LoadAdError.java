/*
 * Stand-in for the Google Mobile Ads SDK (ad service, not rebuilt): no ad network is reached, every load reports no fill.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import java.util.function.Consumer;

public class LoadAdError extends AdError
{
	private final ResponseInfo responseInfo;

	public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo)
	{
		super(code, message, domain, cause);
		this.responseInfo = responseInfo;
	}

	public ResponseInfo getResponseInfo()
	{
		return responseInfo;
	}

	/**
	 * Tells the callback on the main thread that nothing was loaded: there is no ad network here.
	 */
	public static void reportNoFill(Consumer<LoadAdError> callback)
	{
		new Handler(Looper.getMainLooper()).post(() -> callback.accept(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill", "com.google.android.gms.ads", null, null)));
	}
}
