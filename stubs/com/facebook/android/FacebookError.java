/*
 * Stand-in for the Facebook Android SDK: FacebookError, an error answered by Facebook during
 * sign-in. The stand-in's sign-in never fails, so it is never raised.
 */
package com.facebook.android;

public class FacebookError extends Throwable {

	public FacebookError(String message) {
		super(message);
	}
}
