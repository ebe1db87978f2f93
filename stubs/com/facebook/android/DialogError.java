/*
 * Stand-in for the Facebook Android SDK: DialogError, a failure of the sign-in dialog. The
 * stand-in shows no dialog, so it is never raised.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
