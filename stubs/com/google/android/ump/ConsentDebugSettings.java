/*
 * Stand-in for Google's User Messaging Platform (consent service, not rebuilt): consent is not required and no form is available.
 */
package com.google.android.ump;

public class ConsentDebugSettings
{
}
