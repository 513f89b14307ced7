/*
 * Stand-in for Google's User Messaging Platform (consent service, not rebuilt): consent is not required and no form is
 * available, unless a test sets UserMessagingPlatform.consentRequired.
 */
package com.google.android.ump;

public class FormError
{
	private final int errorCode;
	private final String message;

	public FormError(int errorCode, String message)
	{
		this.errorCode = errorCode;
		this.message = message;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getMessage()
	{
		return message;
	}
}
