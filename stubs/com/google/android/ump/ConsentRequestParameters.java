/*
 * Stand-in for Google's User Messaging Platform (consent service, not rebuilt): consent is not required and no form is
 * available, unless a test sets UserMessagingPlatform.consentRequired.
 */
package com.google.android.ump;

public class ConsentRequestParameters
{
	private final boolean tagForUnderAgeOfConsent;

	private ConsentRequestParameters(Builder builder)
	{
		tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
	}

	public boolean isTagForUnderAgeOfConsent()
	{
		return tagForUnderAgeOfConsent;
	}

	public static class Builder
	{
		private boolean tagForUnderAgeOfConsent;

		public Builder setTagForUnderAgeOfConsent(boolean value)
		{
			tagForUnderAgeOfConsent = value;
			return this;
		}

		/**
		 * Ignored: the debug geography is the test switch UserMessagingPlatform.consentRequired
		 * instead.
		 */
		public Builder setConsentDebugSettings(ConsentDebugSettings settings)
		{
			return this;
		}

		public ConsentRequestParameters build()
		{
			return new ConsentRequestParameters(this);
		}
	}
}
