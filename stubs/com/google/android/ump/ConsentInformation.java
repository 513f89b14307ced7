/*
 * Stand-in for Google's User Messaging Platform (consent service, not rebuilt): consent is not required and no form is
 * available, unless a test sets UserMessagingPlatform.consentRequired.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation
{
	int getConsentStatus();

	boolean isConsentFormAvailable();

	PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

	void reset();

	void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters, OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);

	interface ConsentStatus
	{
		int UNKNOWN = 0;
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	enum PrivacyOptionsRequirementStatus
	{
		UNKNOWN, NOT_REQUIRED, REQUIRED
	}

	interface OnConsentInfoUpdateSuccessListener
	{
		void onConsentInfoUpdateSuccess();
	}

	interface OnConsentInfoUpdateFailureListener
	{
		void onConsentInfoUpdateFailure(FormError error);
	}
}
