/*
 * Stand-in for Google's User Messaging Platform (consent service, not rebuilt): consent is not required and no form is
 * available, unless a test sets UserMessagingPlatform.consentRequired.
 */
package com.google.android.ump;

public class ConsentDebugSettings
{
}
