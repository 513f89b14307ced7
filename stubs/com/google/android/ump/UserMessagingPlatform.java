/*
 * Stand-in for Google's User Messaging Platform (consent service, not rebuilt): consent is not required and no form is available.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * With no consent service here, an update answers that consent is not required, and no form
 * can be loaded.
 */
public final class UserMessagingPlatform
{
	private static final int FORM_UNAVAILABLE = 3;

	private static Information information;

	private UserMessagingPlatform()
	{
	}

	public static synchronized ConsentInformation getConsentInformation(Context context)
	{
		if (information == null)
		{
			information = new Information();
		}
		return information;
	}

	public static void loadConsentForm(Activity activity, OnConsentFormLoadSuccessListener onSuccess, OnConsentFormLoadFailureListener onFailure)
	{
		new Handler(Looper.getMainLooper()).post(() -> onFailure.onConsentFormLoadFailure(new FormError(FORM_UNAVAILABLE, "No consent form is available")));
	}

	public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(new FormError(FORM_UNAVAILABLE, "No privacy options form is available")));
	}

	public interface OnConsentFormLoadSuccessListener
	{
		void onConsentFormLoadSuccess(ConsentForm form);
	}

	public interface OnConsentFormLoadFailureListener
	{
		void onConsentFormLoadFailure(FormError error);
	}

	private static final class Information implements ConsentInformation
	{
		private int status = ConsentStatus.UNKNOWN;

		@Override
		public int getConsentStatus()
		{
			return status;
		}

		@Override
		public boolean isConsentFormAvailable()
		{
			return false;
		}

		@Override
		public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
		{
			return status == ConsentStatus.UNKNOWN ? PrivacyOptionsRequirementStatus.UNKNOWN : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
		}

		@Override
		public void reset()
		{
			status = ConsentStatus.UNKNOWN;
		}

		@Override
		public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters, OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
		{
			new Handler(Looper.getMainLooper()).post(() -> {
				status = ConsentStatus.NOT_REQUIRED;
				onSuccess.onConsentInfoUpdateSuccess();
			});
		}
	}
}
