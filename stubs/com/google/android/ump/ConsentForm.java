/*
 * Stand-in for Google's User Messaging Platform (consent service, not rebuilt): consent is not required and no form is
 * available, unless a test sets UserMessagingPlatform.consentRequired.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm
{
	void show(Activity activity, OnConsentFormDismissedListener listener);

	interface OnConsentFormDismissedListener
	{
		void onConsentFormDismissed(FormError error);
	}
}
