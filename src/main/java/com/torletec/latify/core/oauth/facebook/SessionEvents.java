package com.torletec.latify.core.oauth.facebook;

import java.util.LinkedList;

/**
 * Tells the registered listeners how a Facebook sign-in ended. Listeners stay registered for the
 * whole process.
 */
public class SessionEvents {

	private static LinkedList<AuthListener> authListeners = new LinkedList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : authListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : authListeners) {
			listener.onAuthFail(error);
		}
	}

	public static interface AuthListener {

		public void onAuthSucceed();

		public void onAuthFail(String error);
	}
}
