/*
 * Stand-in for Google's User Messaging Platform (consent service, not rebuilt): consent is not required and no form is
 * available, unless a test sets UserMessagingPlatform.consentRequired.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * With no consent service here, an update answers that consent is not required, and no form
 * can be loaded. Where consent applies (a switch only a test sets, as the real SDK's debug
 * geography does), an update answers that it is required until the form records a choice; the
 * form is a plain dialog whose two buttons record consent or no consent in the IAB TCF prefs.
 */
public final class UserMessagingPlatform
{
	private static final int FORM_UNAVAILABLE = 3;

	/** Set only by a test: the user is where ad consent applies. */
	public static boolean consentRequired;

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
		if (consentRequired)
		{
			new Handler(Looper.getMainLooper()).post(() -> onSuccess.onConsentFormLoadSuccess(UserMessagingPlatform::showForm));
			return;
		}
		new Handler(Looper.getMainLooper()).post(() -> onFailure.onConsentFormLoadFailure(new FormError(FORM_UNAVAILABLE, "No consent form is available")));
	}

	private static void showForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
	{
		android.content.DialogInterface.OnClickListener choice = (dialog, which) -> {
			// Both buttons write the same keys: every flag is 1 on consent and 0 otherwise.
			String flags = which == android.content.DialogInterface.BUTTON_POSITIVE ? "1" : "0";
			activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
					.putString("IABTCF_TCString", "stand-in")
					.putString("IABTCF_PurposeConsents", flags.repeat(10))
					.putString("IABTCF_PurposeLegitimateInterests", flags.repeat(10))
					.putString("IABTCF_VendorConsents", flags.repeat(755))
					.putString("IABTCF_VendorLegitimateInterests", flags.repeat(755))
					.putString("IABTCF_AddtlConsent", "1~" + (flags.equals("1") ? "1301" : ""))
					.apply();
			// Only getConsentInformation sets information, so it must run before a form is shown.
			information.status = ConsentInformation.ConsentStatus.OBTAINED;
			listener.onConsentFormDismissed(null);
		};
		new android.app.AlertDialog.Builder(activity).setMessage("Ad consent").setCancelable(false)
				.setPositiveButton("Consent", choice).setNegativeButton("Do not consent", choice).show();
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
			return consentRequired;
		}

		@Override
		public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
		{
			return status == ConsentStatus.UNKNOWN ? PrivacyOptionsRequirementStatus.UNKNOWN
					: consentRequired ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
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
				// A recorded choice survives later updates while consent applies. Reset, or
				// clearing the switch, drops it.
				status = !consentRequired ? ConsentStatus.NOT_REQUIRED
						: status == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
				onSuccess.onConsentInfoUpdateSuccess();
			});
		}
	}
}
